package de.galberex.trace;

import de.galberex.pb.PbArguments;

/**
 * Stand-in for the base library's trace anchor, which can't be had: hangs a new stream under a
 * caller's stream, with a line in each naming the other.
 */
public final class TraceAnchorFactory {

	public static TraceAnchorFactory newInstance(TraceStream parent) {
		PbArguments.checkNotNull(parent, "parent");
		return new TraceAnchorFactory(parent);
	}

	private final TraceStream fixParent;

	private TraceAnchorFactory(TraceStream parent) {
		this.fixParent = parent;
	}

	public void createAndComplete(TraceStream stream) {
		fixParent.append(TraceAnchorFactory.class, "createAndComplete", "Child " + stream.fixTitle);
		stream.append(TraceAnchorFactory.class, "createAndComplete", "Parent " + fixParent.fixTitle);
	}
}
