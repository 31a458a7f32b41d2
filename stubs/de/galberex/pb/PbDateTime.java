package de.galberex.pb;

/**
 * Stand-in for the base library's date-time, which can't be had: milliseconds since the epoch.
 */
public final class PbDateTime {

	public static PbDateTime newInstance(long epochTimeMillis) {
		return new PbDateTime(epochTimeMillis);
	}

	private final long fixEpochTimeMillis;

	private PbDateTime(long epochTimeMillis) {
		this.fixEpochTimeMillis = epochTimeMillis;
	}

	public long getTimestamp() {
		return fixEpochTimeMillis;
	}
}
