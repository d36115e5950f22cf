// Stand-in for the T3 platform's AsyncClientInterface (the platform is not in this repo).
package com.telnorio.t3platform;

import java.util.Map;

public interface AsyncClientInterface {

	void doService(Map<String, Object> message);

	void configure(Map<String, Object> options);

	void setHandler(ClientHandlerInterface handler);
}
