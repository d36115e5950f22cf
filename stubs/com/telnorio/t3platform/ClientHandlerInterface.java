// Stand-in for the T3 platform's ClientHandlerInterface (the platform is not in this repo).
package com.telnorio.t3platform;

import java.util.Map;

public interface ClientHandlerInterface {

	void handle(Map<String, Object> message);

	boolean handled();
}
