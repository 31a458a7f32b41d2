package de.galberex.pb.rc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the base library's reference-counted object, which can't be had. It starts with one
 * reference; when the last is released, it is marked released and onRelease runs once.
 */
public abstract class PbRcBaseObject {

	protected final Object isMonitor = new Object();

	private final PbRcObjectSort fixSort;
	private final AtomicInteger fixReferences = new AtomicInteger(1);

	private volatile boolean intReleased;

	protected PbRcBaseObject(PbRcObjectSort sort) {
		this.fixSort = sort;
	}

	public final void release() {
		if (fixReferences.decrementAndGet() == 0) {
			intReleased = true;
			onRelease();
		}
	}

	protected final void checkReleased() {
		if (intReleased) {
			throw new IllegalStateException("Released: " + fixSort);
		}
	}

	protected void onRelease() {
		// nop
	}

	final void retain() {
		fixReferences.incrementAndGet();
	}
}
