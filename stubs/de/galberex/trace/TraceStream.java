package de.galberex.trace;

import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;

/**
 * Stand-in for the base library's trace stream, which can't be had: each entry is one line on
 * standard error, the stream's title first.
 */
public final class TraceStream extends PbRcBaseObject {

	private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(null, TraceStream.class);

	final String fixTitle;

	TraceStream(String title) {
		super(SORT);
		this.fixTitle = title;
	}

	public void append(Class<?> clazz, String method, String text) {
		write(clazz.getSimpleName() + "." + method + ": " + text);
	}

	public void setNotable() {
		write("notable");
	}

	public void setProperty(String name, Object value) {
		write(name + " = " + value);
	}

	private void write(String entry) {
		checkReleased();
		System.err.println(fixTitle + " " + entry);
	}
}
