package de.galberex.pb.jna;

import de.galberex.pb.PbDateTime;
import de.galberex.pb.PbLongs;
import de.galberex.pb.PbTimerTriggerFunc;
import de.galberex.pb.PbTimestamp;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the base library's native timer, which can't be had. A new schedule replaces a
 * pending one; when due, the trigger function runs once on the timers' own daemon thread.
 */
public final class PbJnaTimer extends PbRcBaseObject {

	private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(null, PbJnaTimer.class);

	private static final ScheduledThreadPoolExecutor SCHEDULER = new ScheduledThreadPoolExecutor(1, r -> {
		Thread thread = new Thread(r, "PbJnaTimer");
		thread.setDaemon(true);
		return thread;
	});

	public static PbJnaTimer create(PbTimerTriggerFunc triggerFunc) {
		return new PbJnaTimer(triggerFunc);
	}

	private final PbTimerTriggerFunc fixTriggerFunc;

	/**
	 * The pending schedule, or null; a firing that finds another one here was replaced.
	 */
	private Future<?> extPending;

	private PbJnaTimer(PbTimerTriggerFunc triggerFunc) {
		super(SORT);
		this.fixTriggerFunc = triggerFunc;
	}

	public void schedule(long delayMillis) {
		synchronized(isMonitor) {
			checkReleased();
			cancel();
			Future<?>[] pending = new Future<?>[1];
			pending[0] = SCHEDULER.schedule(() -> fire(pending), delayMillis, TimeUnit.MILLISECONDS);
			extPending = pending[0];
		}
	}

	public void scheduleAt(PbTimestamp timestamp) {
		schedule(PbLongs.subSaturating(timestamp.getValue(), PbJnaTimestampUtils.now()));
	}

	public void scheduleAtTime(PbDateTime dateTime) {
		schedule(PbLongs.subSaturating(dateTime.getTimestamp(), System.currentTimeMillis()));
	}

	public void unschedule() {
		synchronized(isMonitor) {
			checkReleased();
			cancel();
		}
	}

	public boolean scheduled() {
		synchronized(isMonitor) {
			return extPending != null;
		}
	}

	@Override
	protected void onRelease() {
		synchronized(isMonitor) {
			cancel();
		}
	}

	private void cancel() {
		if (extPending != null) {
			extPending.cancel(false);
			extPending = null;
		}
	}

	private void fire(Future<?>[] pending) {
		synchronized(isMonitor) {
			if (extPending != pending[0]) {
				return;
			}
			extPending = null;
		}
		fixTriggerFunc.execute();
	}
}
