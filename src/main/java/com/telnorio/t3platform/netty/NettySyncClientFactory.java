/*
 * Creates sync clients: each create call returns a new NettySyncClient bound to the given registry
 * and headers, which may be null.
 */
package com.telnorio.t3platform.netty;

import com.telnorio.t3platform.SyncClientFactoryInterface;
import com.telnorio.t3platform.SyncClientInterface;
import com.telnorio.t3platform.registry.Registry;

import java.util.Map;

public class NettySyncClientFactory implements SyncClientFactoryInterface {

	@Override
	public SyncClientInterface create(Registry registry,
			Map<String, String> headers) {
		
		return new NettySyncClient(registry, headers);
	}

}
