/*
 * Creates a new, independent NettyAsyncClient for each registry and configuration passed in.
 */
package com.telnorio.t3platform.netty;

import com.telnorio.t3platform.AsyncClientFactoryInterface;
import com.telnorio.t3platform.AsyncClientInterface;
import com.telnorio.t3platform.registry.Registry;

import java.util.Map;

public class NettyAsyncClientFactory implements AsyncClientFactoryInterface {

	@Override
	public AsyncClientInterface create(Registry registry, Map<String, String> configuration) {
		return new NettyAsyncClient(registry, configuration);
	}

}
