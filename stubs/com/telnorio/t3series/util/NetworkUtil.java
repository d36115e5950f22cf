// Stand-in for the T3 platform's NetworkUtil (the platform is not in this repo).
package com.telnorio.t3series.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtil {

	// this host's address, the loopback address when it can't be found
	public static String getLocalhostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
