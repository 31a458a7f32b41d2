/*
 * Converts between the native timestamp clock and wall-clock epoch milliseconds using one stored
 * sync pair. The pair is reset when the two clocks drift apart by more than a second. An Imp task
 * checks this about once a second through its own timer. On each reset it asserts the current
 * signal and replaces it with a new one, so a signalable added earlier is notified at most once
 * per registration. The outer object checks its release state on its monitor and forwards each
 * call to the Imp.
 */
package de.galberex.task;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbDateTime;
import de.galberex.pb.PbLongs;
import de.galberex.pb.PbSignal;
import de.galberex.pb.PbSignalable;
import de.galberex.pb.PbTimestamp;
import de.galberex.pb.jna.PbJnaTimestampUtils;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.TraceAnchorFactory;

import java.util.concurrent.TimeUnit;

public final class TimeCorrelator extends SyncHaltTaskTemplate {

	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			TaskModule.INSTANCE,
			TimeCorrelator.class);

	public static TimeCorrelator newInstance(TraceAnchorFactory anchorFactory) {
		Imp imp = new Imp(anchorFactory);
		try {
			return new TimeCorrelator(imp);
		} finally {
			// The factory's local reference is released in finally, whether construction succeeds
			// or throws.
			PbRcReferences.cleanup(imp);
		}
	}

	private TimeCorrelator(Imp imp) {
		super(SORT, imp);
	}

	public PbTimestamp toTimestamp(PbDateTime dateTime) {
		synchronized(isMonitor) {
			checkReleased();
			return imp().toTimestamp(dateTime);
		}
	}

	public PbTimestamp toTimestamp(long epochTimeMillis) {
		synchronized(isMonitor) {
			checkReleased();
			return imp().toTimestamp(epochTimeMillis);
		}
	}

	public PbDateTime toDateTime(PbTimestamp timestamp) {
		synchronized(isMonitor) {
			checkReleased();
			return imp().toDateTime(timestamp);
		}
	}

	public PbDateTime toDateTime(long timestamp) {
		synchronized(isMonitor) {
			checkReleased();
			return imp().toDateTime(timestamp);
		}
	}

	public void addCorrelationUpdatedSignalable(PbSignalable signalable) {
		synchronized(isMonitor) {
			checkReleased();
			imp().addCorrelationUpdatedSignalable(signalable);
		}
	}

	public void removeCorrelationUpdatedSignalable(PbSignalable signalable) {
		synchronized(isMonitor) {
			checkReleased();
			imp().removeCorrelationUpdatedSignalable(signalable);
		}
	}

	private Imp imp() {
		// The cast holds because the only constructor passes this Imp type to the template.
		return (Imp) imp;
	}

	private static final class Imp extends SyncHaltTaskTemplate.Imp {

		public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
				TaskModule.INSTANCE,
				Imp.class);

		/*
		 * the correlation is updated when the drift between the timestamp clock and
		 * the wall clock since the last sync exceeds this many milliseconds in either direction.
		 */
		private static final long MAX_VARIANCE_MS = 1000;

		private final Timer fixUpdateTimer;

		/**
		 * Together with intSyncTimeMillis this forms the sync pair; runImpl treats
		 * intSyncTimeMillis == 0 as not yet synced.
		 */
		private long intSyncTimestamp;
		private long intSyncTimeMillis;

		private PbSignal extCorrelationUpdatedSignal;

		private Imp(TraceAnchorFactory anchorFactory) {
			super(SORT, TimeCorrelator.class, anchorFactory);
			this.fixUpdateTimer = isTask.newTimer();
			// Replaced after every correlation update, so registrations always go to the signal of
			// the next update.
			this.extCorrelationUpdatedSignal = PbSignal.newInstance();
		}

		public PbTimestamp toTimestamp(PbDateTime dateTime) {
			PbArguments.checkNotNull(dateTime, "dateTime");
			return toTimestamp(dateTime.getTimestamp());
		}

		public PbTimestamp toTimestamp(long epochTimeMillis) {
			// Shifts by the wall-clock distance from the sync point. With sync timestamp 5000 and
			// sync millis 20000, an input of 21500 gives interval 1500 and timestamp 6500.
			// Saturation pins extreme inputs at the long bounds instead of wrapping.
			long interval = PbLongs.subSaturating(epochTimeMillis, intSyncTimeMillis);
			long timestamp = PbLongs.addSaturating(intSyncTimestamp, interval);
			return PbTimestamp.newInstance(timestamp);
		}

		public PbDateTime toDateTime(PbTimestamp timestamp) {
			PbArguments.checkNotNull(timestamp, "timestamp");
			return toDateTime(timestamp.getValue());
		}

		public PbDateTime toDateTime(long timestamp) {
			// The inverse of toTimestamp: with the same pair, timestamp 6500 gives interval 1500
			// and wall time 21500.
			long interval = PbLongs.subSaturating(timestamp, intSyncTimestamp);
			long timeMillis = PbLongs.addSaturating(intSyncTimeMillis, interval);
			return PbDateTime.newInstance(timeMillis);
		}

		public void addCorrelationUpdatedSignalable(PbSignalable signalable) {
			synchronized(isMonitor) {
				checkReleased();
				extCorrelationUpdatedSignal.addSignalable(signalable);
			}
		}

		public void removeCorrelationUpdatedSignalable(PbSignalable signalable) {
			synchronized(isMonitor) {
				checkReleased();
				extCorrelationUpdatedSignal.removeSignalable(signalable);
			}
		}

		/*
		 * Template overrides
		 */

		@Override
		protected void startImpl() {
			// The first check runs right away, which sets the sync pair before the first timer
			// period.
			runImpl();
		}

		@Override
		protected void runImpl() {
			// A run while the one-second timer is still pending skips the check and leaves that
			// timer in place.
			if (fixUpdateTimer.isScheduled()) {
				return;
			}

			boolean correlationUpdated = false;

			long syncTimestamp = PbJnaTimestampUtils.now();
			long syncTimeMillis = System.currentTimeMillis();

			if (intSyncTimeMillis == 0) {
				intSyncTimestamp = syncTimestamp;
				intSyncTimeMillis = syncTimeMillis;
				correlationUpdated = true;
			} else {
				long timestampDiff = intSyncTimestamp - syncTimestamp;
				long timeMillisDiff = intSyncTimeMillis - syncTimeMillis;
				// The variance is wall-clock elapsed minus timestamp elapsed. For a pair (1000,
				// 50000) and now (4000, 53500), the variance is 3500 - 3000 = 500, so the pair is
				// kept. At wall time 55000 it would be 2000, and the pair is reset.
				long variance = timestampDiff - timeMillisDiff;

				if ((variance < -MAX_VARIANCE_MS) || (MAX_VARIANCE_MS < variance)) {
					intSyncTimestamp = syncTimestamp;
					intSyncTimeMillis = syncTimeMillis;
					correlationUpdated = true;
				}
			}

			if (correlationUpdated) {
				// Signalables on the old signal fire once; they are not carried over to the new
				// signal, so they must be added again to hear of later updates.
				extCorrelationUpdatedSignal.setAsserted();
				extCorrelationUpdatedSignal = PbSignal.newInstance();
			}

			// Rescheduled on every run that performs the check, so the check repeats about every
			// second.
			fixUpdateTimer.schedule(1, TimeUnit.SECONDS);
		}

		@Override
		protected void onReleaseImpl() {
			//nop
		}
	}
}
