// Stand-in for the T3 platform's ConnectHandlerInterface (the platform is not in this repo).
package com.telnorio.t3platform;

public interface ConnectHandlerInterface {

	void handleConnectionSuccess(boolean succeeded);

	void handleConnectionClose();
}
