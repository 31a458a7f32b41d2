package de.galberex.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the base library's signal, which can't be had. Once asserted it stays asserted; each
 * signalable added is signalled once, at the assertion or, if added after it, at once.
 */
public final class PbSignal {

	public static PbSignal newInstance() {
		return new PbSignal();
	}

	private final Object fixMonitor = new Object();
	private final List<PbSignalable> intSignalables = new ArrayList<>();

	private boolean intAsserted;

	private PbSignal() {

	}

	public void setAsserted() {
		List<PbSignalable> signalables;
		synchronized(fixMonitor) {
			if (intAsserted) {
				return;
			}
			intAsserted = true;
			signalables = new ArrayList<>(intSignalables);
			intSignalables.clear();
		}
		signalables.forEach(PbSignalable::signal);
	}

	public void addSignalable(PbSignalable signalable) {
		PbArguments.checkNotNull(signalable, "signalable");
		synchronized(fixMonitor) {
			if (!intAsserted) {
				intSignalables.add(signalable);
				return;
			}
		}
		signalable.signal();
	}

	public void removeSignalable(PbSignalable signalable) {
		synchronized(fixMonitor) {
			intSignalables.remove(signalable);
		}
	}
}
