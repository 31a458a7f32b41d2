package de.galberex.pb;

/**
 * Stand-in for the base library's argument checks, which can't be had.
 */
public final class PbArguments {

	public static void checkNotNull(Object argument, String name) {
		if (argument == null) {
			throw new NullPointerException(name);
		}
	}

	private PbArguments() {

	}
}
