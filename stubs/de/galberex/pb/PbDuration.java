package de.galberex.pb;

/**
 * Stand-in for the base library's duration, which can't be had: a count in a unit the caller names.
 */
public final class PbDuration {

	public static PbDuration newInstance(long value) {
		return new PbDuration(value);
	}

	private final long fixValue;

	private PbDuration(long value) {
		this.fixValue = value;
	}

	public long longValue() {
		return fixValue;
	}
}
