package de.galberex.pb.jna;

/**
 * Plain stand-in for the base library's native library, which can't be had: registering a thread
 * with it does nothing here.
 */
public final class PbJnaLibrary {

	public static void pb___ThreadEncapsulateBegin(String threadName) {
		// nop
	}

	public static void pb___ThreadEncapsulateEnd() {
		// nop
	}

	private PbJnaLibrary() {

	}
}
