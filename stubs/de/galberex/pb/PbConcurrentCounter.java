/*
 * A locked count whose waitZero blocks until decrement reaches zero.
 */
package de.galberex.pb;

/**
 * Stand-in for the base library's concurrent counter, which can't be had.
 */
public final class PbConcurrentCounter {

	public static PbConcurrentCounter newInstance() {
		return new PbConcurrentCounter();
	}

	private final Object fixMonitor = new Object();

	private int intCount;

	private PbConcurrentCounter() {

	}

	public int get() {
		synchronized(fixMonitor) {
			return intCount;
		}
	}

	public void increment() {
		synchronized(fixMonitor) {
			intCount++;
		}
	}

	public void decrement() {
		synchronized(fixMonitor) {
			if (--intCount == 0) {
				fixMonitor.notifyAll();
			}
		}
	}

	public void waitZero() throws InterruptedException {
		synchronized(fixMonitor) {
			while (intCount != 0) {
				fixMonitor.wait();
			}
		}
	}
}
