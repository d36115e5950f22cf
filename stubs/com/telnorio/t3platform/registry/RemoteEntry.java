// Stand-in for the T3 platform's RemoteEntry (the platform is not in this repo).
package com.telnorio.t3platform.registry;

public class RemoteEntry implements RegistryEntryInterface {
	private final String host;
	private final int port;

	public RemoteEntry(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean isInternal() {
		return false;
	}
}
