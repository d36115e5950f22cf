// Stand-in for the T3 platform's SyncClientInterface (the platform is not in this repo).
package com.telnorio.t3platform;

import java.util.Map;

public interface SyncClientInterface {

	Map<String, Object> doService(Map<String, Object> message);

	void configure(Map<String, Object> options);
}
