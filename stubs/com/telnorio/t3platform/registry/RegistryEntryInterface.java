// Stand-in for the T3 platform's RegistryEntryInterface (the platform is not in this repo).
package com.telnorio.t3platform.registry;

public interface RegistryEntryInterface {

	enum EntryType {
		External, Internal
	}

	boolean isInternal();
}
