package de.galberex.pb;

/**
 * Stand-in for the base library's duration, which can't be had: a count in a unit the caller names.
 */
public final class PbDuration {

	public static PbDuration newInstance(int value) {
		return new PbDuration(value);
	}

	private final int fixValue;

	private PbDuration(int value) {
		this.fixValue = value;
	}

	public int intValue() {
		return fixValue;
	}
}
