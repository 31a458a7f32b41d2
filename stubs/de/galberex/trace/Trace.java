package de.galberex.trace;

/**
 * Stand-in for the base library's tracing, which can't be had: streams write to standard error.
 */
public final class Trace {

	public static TraceStream newStream(String title) {
		return new TraceStream(title);
	}

	public static TraceStream newStream(Class<?> clazz) {
		return new TraceStream(clazz.getSimpleName());
	}

	public static TraceStream newStream(String prefix, Class<?> clazz) {
		return new TraceStream(prefix + clazz.getSimpleName());
	}

	private Trace() {

	}
}
