package de.galberex.pb.rc;

/**
 * Stand-in for the base library's reference helpers, which can't be had.
 */
public final class PbRcReferences {

	public static <T> T retain(T object) {
		((PbRcBaseObject) object).retain();
		return object;
	}

	public static void cleanup(Object object) {
		if (object != null) {
			((PbRcBaseObject) object).release();
		}
	}

	private PbRcReferences() {

	}
}
