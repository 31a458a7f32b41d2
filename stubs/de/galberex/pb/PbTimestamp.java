package de.galberex.pb;

/**
 * Stand-in for the base library's timestamp, which can't be had: milliseconds of the monotonic
 * timestamp clock.
 */
public final class PbTimestamp {

	public static PbTimestamp newInstance(long value) {
		return new PbTimestamp(value);
	}

	private final long fixValue;

	private PbTimestamp(long value) {
		this.fixValue = value;
	}

	public long getValue() {
		return fixValue;
	}
}
