// Stand-in for the T3 platform's ServerInterface (the platform is not in this repo).
package com.telnorio.t3platform;

import java.util.Map;

public interface ServerInterface {

	void setHandler(ServerHandlerInterface handler);

	void configure(Map<String, Object> properties);

	void start();

	void stop();
}
