/*
 * Supplies the server for the platform: each create call builds a new NettyServer and does not use
 * the adaptor argument.
 */
package com.telnorio.t3platform.netty;

import com.telnorio.t3platform.ServerFactoryInterface;
import com.telnorio.t3platform.ServerInterface;
import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;

public class NettyServerFactory implements ServerFactoryInterface {

	@Override
	public ServerInterface create(PlatformAdaptorAbstract paa) {
		return new NettyServer();
	}

}
