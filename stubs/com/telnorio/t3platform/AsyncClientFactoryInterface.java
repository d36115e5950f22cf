// Stand-in for the T3 platform's AsyncClientFactoryInterface (the platform is not in this repo).
package com.telnorio.t3platform;

import com.telnorio.t3platform.registry.Registry;

import java.util.Map;

public interface AsyncClientFactoryInterface {

	AsyncClientInterface create(Registry registry, Map<String, String> configuration);
}
