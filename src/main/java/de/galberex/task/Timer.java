package de.galberex.task;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbBarrier;
import de.galberex.pb.PbDateTime;
import de.galberex.pb.PbDuration;
import de.galberex.pb.PbLongs;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbSignal;
import de.galberex.pb.PbTimerTriggerFunc;
import de.galberex.pb.PbTimestamp;
import de.galberex.pb.jna.PbJnaTimer;
import de.galberex.pb.jna.PbJnaTimestampUtils;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceStream;

import java.util.concurrent.TimeUnit;

/**
 * Each instance has exactly one non-null target, chosen by its constructor.
 */
public final class Timer extends PbRcBaseObject {

	public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			TaskModule.INSTANCE,
			Timer.class);

	/**
	 * Volatile because it is set at module startup and read by trigger callbacks on other threads.
	 */
	private static volatile TraceStream taskTimerTrs;

	/**
	 * This factory method creates a new timer. When it is triggered,
	 * the {@code triggerFunc} is executed.<br>
	 *
	 * @param triggerFunc the function called by this timer when triggered
	 *
	 * @return a new instance
	 *
	 * @throws NullPointerException if {@code triggerFunc} is {@code null}
	 */
	public static Timer newInstance(PbTimerTriggerFunc triggerFunc) {
		return new Timer(triggerFunc);
	}

	/**
	 * This factory method creates a new timer. When it is triggered,
	 * the {@code task} is scheduled.<br>
	 *
	 * @param task the {@link Task task} scheduled when the timer is triggered
	 *
	 * @return a new instance
	 *
	 * @throws NullPointerException if {@code task} is {@code null}
	 */
	public static Timer newInstance(Task task) {
		return new Timer(task);
	}

	/**
	 * This factory method creates a new timer. When it is triggered,
	 * the {@code signal} is asserted.<br>
	 *
	 * @param signal the {@link PbSignal signal} asserted when this timer is triggered
	 *
	 * @return a new instance
	 *
	 * @throws NullPointerException if {@code signal} is {@code null}
	 */
	public static Timer newInstance(PbSignal signal) {
		return new Timer(signal);
	}

	/**
	 * This factory method creates a new timer. When it is triggered,
	 * the {@code alert} is set.<br>
	 *
	 * @param alert the {@link PbAlert alert} set when this timer is triggered
	 *
	 * @return a new instance
	 *
	 * @throws NullPointerException if {@code alert} is {@code null}
	 */
	public static Timer newInstance(PbAlert alert) {
		return new Timer(alert);
	}

	/**
	 * This factory method creates a new timer. When it is triggered,
	 * the {@code barrier} is unblocked.<br>
	 *
	 * @param barrier the {@link PbBarrier barrier} unblocked when this timer is triggered
	 *
	 * @return a new instance
	 *
	 * @throws NullPointerException if {@code barrier} is {@code null}
	 */
	public static Timer newInstance(PbBarrier barrier) {
		return new Timer(barrier);
	}

	public static void _startup() {
		taskTimerTrs = Trace.newStream("TIMER");
	}

	public static void _shutdown() {
		PbRcReferences.cleanup(taskTimerTrs);
	}

	private final PbJnaTimer fixTimer;
	private final PbTimerTriggerFunc fixTriggerFunc;
	private final Task fixTask;
	private final PbSignal fixSignal;
	private final PbAlert fixAlert;
	private final PbBarrier fixBarrier;

	private PbOptional<PbTimestamp> extScheduledTimestamp;
	private PbOptional<PbDateTime> extScheduledDateTime;

	private Timer(PbTimerTriggerFunc triggerFunc) {
		super(SORT);

		PbArguments.checkNotNull(triggerFunc, "triggerFunc");
		this.fixTriggerFunc = triggerFunc;
		this.fixTask = null;
		this.fixSignal = null;
		this.fixAlert = null;
		this.fixBarrier = null;
		// Created last so the callback sees a timer whose target fields are already set.
		this.fixTimer = PbJnaTimer.create(new TriggerFunc(this));
		this.extScheduledTimestamp = PbOptional.empty();
		this.extScheduledDateTime = PbOptional.empty();
	}

	private Timer(Task task) {
		super(SORT);

		PbArguments.checkNotNull(task, "task");
		this.fixTriggerFunc = null;
		this.fixTask = task;
		this.fixSignal = null;
		this.fixAlert = null;
		this.fixBarrier = null;
		this.fixTimer = PbJnaTimer.create(new TriggerFunc(this));
		this.extScheduledTimestamp = PbOptional.empty();
		this.extScheduledDateTime = PbOptional.empty();
	}

	private Timer(PbSignal signal) {
		super(SORT);

		PbArguments.checkNotNull(signal, "signal");
		this.fixTriggerFunc = null;
		this.fixTask = null;
		this.fixSignal = signal;
		this.fixAlert = null;
		this.fixBarrier = null;
		this.fixTimer = PbJnaTimer.create(new TriggerFunc(this));
		this.extScheduledTimestamp = PbOptional.empty();
		this.extScheduledDateTime = PbOptional.empty();
	}

	private Timer(PbAlert alert) {
		super(SORT);

		PbArguments.checkNotNull(alert, "alert");
		this.fixTriggerFunc = null;
		this.fixTask = null;
		this.fixSignal = null;
		this.fixAlert = alert;
		this.fixBarrier = null;
		this.fixTimer = PbJnaTimer.create(new TriggerFunc(this));
		this.extScheduledTimestamp = PbOptional.empty();
		this.extScheduledDateTime = PbOptional.empty();
	}

	private Timer(PbBarrier barrier) {
		super(SORT);

		PbArguments.checkNotNull(barrier, "barrier");
		this.fixTriggerFunc = null;
		this.fixTask = null;
		this.fixSignal = null;
		this.fixAlert = null;
		this.fixBarrier = barrier;
		this.fixTimer = PbJnaTimer.create(new TriggerFunc(this));
		this.extScheduledTimestamp = PbOptional.empty();
		this.extScheduledDateTime = PbOptional.empty();
	}

	/**
	 * This operation determines whether the timer is scheduled and not yet triggered.
	 *
	 * <i><u>Multithreading</u></i>
	 * <ul>
	 *   <li> Immutable:        {@code No}</li>
	 *   <li> Thread-safe:      {@code Yes}</li>
	 *   <li> Synchronizes-on:  N/A</li>
	 * </ul>
	 *
	 * @return {@code true} if this timer is scheduled, {@code false} otherwise
	 */
	public boolean isScheduled() {
		// Not synchronized and not checked against release; it reports the native timer state.
		return fixTimer.scheduled();
	}

	/**
	 * This operation returns the scheduled timestamp of the timer.
	 *
	 * <i><u>Multithreading</u></i>
	 * <ul>
	 *   <li> Immutable:      {@code No}</li>
	 *   <li> Thread-safe:    {@code Yes}</li>
	 *   <li> Synchronizes-on is {@code isMonitor}</li>
	 * </ul>
	 *
	 * @return the scheduled timestamp of the timer
	 */
	public PbOptional<PbTimestamp> getScheduledTimestamp() {
		synchronized(isMonitor) {
			checkReleased();
			// Present only after schedule or scheduleAt(PbTimestamp); empty after
			// scheduleAt(PbDateTime) and after the timer fires.
			return extScheduledTimestamp;
		}
	}

	/**
	 * This operation returns the scheduled time of the timer.
	 *
	 * <i><u>Multithreading</u></i>
	 * <ul>
	 *   <li> Immutable:      {@code No}</li>
	 *   <li> Thread-safe:    {@code Yes}</li>
	 *   <li> Synchronizes-on is {@code isMonitor}</li>
	 * </ul>
	 *
	 * @return the scheduled time of the timer
	 */
	public PbOptional<PbDateTime> getScheduledDateTime() {
		synchronized(isMonitor) {
			checkReleased();
			return extScheduledDateTime;
		}
	}

	/**
	 * Schedules the timer. If the timer was previously scheduled but not yet triggered,
	 * its schedule is replaced.
	 *
	 * <i><u>Multithreading</u></i>
	 * <ul>
	 *   <li> Immutable:      {@code No}</li>
	 *   <li> Thread-safe:    {@code Yes}</li>
	 *   <li> Synchronizes-on is {@code isMonitor}</li>
	 * </ul>
	 *
	 * @param delay the delay until the timer triggers
	 * @param unit the units in which delay is expressed
	 *
	 * @return the scheduled timestamp
	 *
	 * @throws NullPointerException if {@code delay} or {@code unit} is {@code null}
	 * @throws IllegalStateException if this timer was previously {@linkplain Timer#release() released}
	 */
	public PbTimestamp schedule(PbDuration delay, TimeUnit unit) {
		PbArguments.checkNotNull(delay, "delay");
		// The duration's long value is interpreted in unit.
		return schedule(delay.longValue(), unit);
	}

	/**
	 * Schedules the timer. If the timer was previously scheduled but not yet triggered,
	 * its schedule is replaced.
	 *
	 * <i><u>Multithreading</u></i>
	 * <ul>
	 *   <li> Immutable:      {@code No}</li>
	 *   <li> Thread-safe:    {@code Yes}</li>
	 *   <li> Synchronizes-on is {@code isMonitor}</li>
	 * </ul>
	 *
	 * @param delay the delay until the timer triggers
	 * @param unit the units in which delay is expressed
	 *
	 * @return the scheduled timestamp
	 *
	 * @throws NullPointerException if {@code unit} is {@code null}
	 * @throws IllegalStateException if this timer was previously {@linkplain Timer#release() released}
	 */
	public PbTimestamp schedule(long delay, TimeUnit unit) {
		PbArguments.checkNotNull(unit, "unit");

		synchronized(isMonitor) {
			checkReleased();
			// TimeUnit.toMillis truncates and saturates: 999 MICROSECONDS becomes 0 ms. Example:
			// now() 10_000 with 2 SECONDS gives 12_000.
			long delayMillis = unit.toMillis(delay);
			PbTimestamp timestamp = PbTimestamp.newInstance(
					PbLongs.addSaturating(
							PbJnaTimestampUtils.now(),
							delayMillis));

			// The fields are set under the monitor that TriggerFunc also takes, so an immediate
			// trigger waits and clears them only afterwards.
			extScheduledTimestamp = PbOptional.of(timestamp);
			extScheduledDateTime = PbOptional.empty();
			// The returned timestamp and the native schedule come from separate clock readings and
			// may differ slightly.
			fixTimer.schedule(delayMillis);
			return timestamp;
		}
	}

	/**
	 * Schedules the timer. If the timer was previously scheduled but not yet triggered,
	 * its schedule is replaced.
	 *
	 * <i><u>Multithreading</u></i>
	 * <ul>
	 *   <li> Immutable:      {@code No}</li>
	 *   <li> Thread-safe:    {@code Yes}</li>
	 *   <li> Synchronizes-on is {@code isMonitor}</li>
	 * </ul>
	 *
	 * @param timestamp the timestamp at which the timer triggers
	 *
	 * @throws NullPointerException if {@code timestamp} is {@code null}
	 * @throws IllegalStateException if this timer was previously {@linkplain Timer#release() released}
	 */
	public void scheduleAt(PbTimestamp timestamp) {
		PbArguments.checkNotNull(timestamp, "timestamp");

		synchronized(isMonitor) {
			checkReleased();
			extScheduledTimestamp = PbOptional.of(timestamp);
			extScheduledDateTime = PbOptional.empty();
			fixTimer.scheduleAt(timestamp);
		}
	}

	/**
	 * Schedules the timer. If the timer was previously scheduled but not yet triggered,
	 * its schedule is replaced.
	 *
	 * <i><u>Multithreading</u></i>
	 * <ul>
	 *   <li> Immutable:      {@code No}</li>
	 *   <li> Thread-safe:    {@code Yes}</li>
	 *   <li> Synchronizes-on is {@code isMonitor}</li>
	 * </ul>
	 *
	 * @param dateTime the time at which the timer triggers
	 *
	 * @throws NullPointerException if {@code dateTime} is {@code null}
	 * @throws IllegalStateException if this timer was previously {@linkplain Timer#release() released}
	 */
	public void scheduleAt(PbDateTime dateTime) {
		PbArguments.checkNotNull(dateTime, "dateTime");

		synchronized(isMonitor) {
			checkReleased();
			extScheduledTimestamp = PbOptional.empty();
			extScheduledDateTime = PbOptional.of(dateTime);
			fixTimer.scheduleAtTime(dateTime);
		}
	}

	/**
	 * Unschedules the timer.
	 *
	 * <i><u>Multithreading</u></i>
	 * <ul>
	 *   <li> Immutable:      {@code No}</li>
	 *   <li> Thread-safe:    {@code Yes}</li>
	 *   <li> Synchronizes-on is {@code isMonitor}</li>
	 * </ul>
	 *
	 * @throws IllegalStateException if this timer was previously {@linkplain Timer#release() released}
	 */
	public void unschedule() {
		synchronized(isMonitor) {
			checkReleased();
			fixTimer.unschedule();
		}
	}

	/*
	 * BaseObject overrides
	 */

	@Override
	protected void onRelease() {
		// After release, a late trigger fails checkReleased inside TriggerFunc's try, so no target
		// runs.
		PbRcReferences.cleanup(fixTimer);
	}

	/**
	 * Static, with an explicit closure, so the native timer holds only this callback's reference
	 * to the Timer.
	 */
	private static final class TriggerFunc implements PbTimerTriggerFunc {

		private final Timer fixClosure;

		private TriggerFunc(Timer closure) {
			PbArguments.checkNotNull(closure, "closure");
			fixClosure = closure;
		}

		@Override
		public void execute() {
			try {
				// The fields are cleared before the targets run and outside their calls, so a
				// target that reschedules this timer keeps its new values.
				synchronized(fixClosure.isMonitor) {
					fixClosure.checkReleased();
					fixClosure.extScheduledTimestamp = PbOptional.empty();
					fixClosure.extScheduledDateTime = PbOptional.empty();
				}

				// Only one target is non-null, so exactly one branch runs.
				if (fixClosure.fixTriggerFunc != null) {
					fixClosure.fixTriggerFunc.execute();
				}

				if (fixClosure.fixTask != null) {
					fixClosure.fixTask.schedule();
				}

				if (fixClosure.fixSignal != null) {
					fixClosure.fixSignal.setAsserted();
				}

				if (fixClosure.fixAlert != null) {
					fixClosure.fixAlert.set();
				}

				if (fixClosure.fixBarrier != null) {
					fixClosure.fixBarrier.unblock();
				}
			} catch(Throwable e) {
				taskTimerTrs.setNotable();
				taskTimerTrs.setProperty("uncaughtException", e);
			}
		}
	}
}
