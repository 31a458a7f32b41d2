package de.galberex.pb;

/**
 * Stand-in for the base library's long arithmetic, which can't be had: results are clamped at
 * Long.MIN_VALUE and Long.MAX_VALUE instead of wrapping.
 */
public final class PbLongs {

	public static long addSaturating(long a, long b) {
		long result = a + b;
		// Overflow when both operands have a sign the result lacks.
		if (((a ^ result) & (b ^ result)) < 0) {
			return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
		}
		return result;
	}

	public static long subSaturating(long a, long b) {
		long result = a - b;
		// Overflow when the operands differ in sign and the result lacks a's sign.
		if (((a ^ b) & (a ^ result)) < 0) {
			return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
		}
		return result;
	}

	private PbLongs() {

	}
}
