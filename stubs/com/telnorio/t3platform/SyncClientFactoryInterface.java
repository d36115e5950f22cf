// Stand-in for the T3 platform's SyncClientFactoryInterface (the platform is not in this repo).
package com.telnorio.t3platform;

import com.telnorio.t3platform.registry.Registry;

import java.util.Map;

public interface SyncClientFactoryInterface {

	SyncClientInterface create(Registry registry, Map<String, String> headers);
}
