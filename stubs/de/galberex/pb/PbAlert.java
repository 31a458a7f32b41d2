package de.galberex.pb;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the base library's alert, which can't be had: set once, waited for by anyone.
 */
public final class PbAlert {

	public static PbAlert newInstance() {
		return new PbAlert();
	}

	private final CountDownLatch fixSet = new CountDownLatch(1);

	private PbAlert() {

	}

	public void set() {
		fixSet.countDown();
	}

	/**
	 * @return whether the alert was set within the timeout
	 */
	public boolean waitSet(long timeoutMillis) throws InterruptedException {
		return fixSet.await(timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
