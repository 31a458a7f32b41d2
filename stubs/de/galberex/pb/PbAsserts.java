package de.galberex.pb;

/**
 * Stand-in for the base library's assertions, which can't be had.
 */
public final class PbAsserts {

	public static void assertFalse(boolean value, String name) {
		if (value) {
			throw new AssertionError(name + " is true");
		}
	}

	private PbAsserts() {

	}
}
