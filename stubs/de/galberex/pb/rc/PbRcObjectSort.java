package de.galberex.pb.rc;

import de.galberex.pb.runtime.PbRuntimeModule;

/**
 * Stand-in for the base library's object sort, which can't be had: names a kind of object.
 */
public final class PbRcObjectSort {

	public static PbRcObjectSort newInstance(PbRuntimeModule module, Class<?> clazz) {
		return new PbRcObjectSort(clazz.getName());
	}

	private final String fixName;

	private PbRcObjectSort(String name) {
		this.fixName = name;
	}

	@Override
	public String toString() {
		return fixName;
	}
}
