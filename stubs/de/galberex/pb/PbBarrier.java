package de.galberex.pb;

/**
 * Stand-in for the base library's barrier, which can't be had: it holds its waiters until it is
 * unblocked.
 */
public final class PbBarrier {

	public static PbBarrier newInstance() {
		return new PbBarrier();
	}

	private final PbAlert fixUnblocked = PbAlert.newInstance();

	private PbBarrier() {

	}

	public void unblock() {
		fixUnblocked.set();
	}

	/**
	 * @return whether the barrier was unblocked within the timeout
	 */
	public boolean waitUnblocked(long timeoutMillis) throws InterruptedException {
		return fixUnblocked.waitSet(timeoutMillis);
	}
}
