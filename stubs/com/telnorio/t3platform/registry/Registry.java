// Stand-in for the T3 platform's Registry (the platform is not in this repo).
package com.telnorio.t3platform.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Registry {
	private final Map<String, RegistryEntryInterface> entries = new ConcurrentHashMap<String, RegistryEntryInterface>();

	public void register(String name, RegistryEntryInterface entry) {
		entries.put(name, entry);
	}

	// the entry registered under name, or null when none is
	public RegistryEntryInterface lookup(String name) {
		return entries.get(name);
	}
}
