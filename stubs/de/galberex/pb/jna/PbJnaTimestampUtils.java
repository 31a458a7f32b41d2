package de.galberex.pb.jna;

/**
 * Stand-in for the base library's native timestamp clock, which can't be had.
 */
public final class PbJnaTimestampUtils {

	/**
	 * @return milliseconds of a monotonic clock
	 */
	public static long now() {
		return System.nanoTime() / 1_000_000;
	}

	private PbJnaTimestampUtils() {

	}
}
