/*
 * Checks a timer with each kind of target, the reporting of an absolute schedule, replacement and
 * removal of a schedule, firing again after a throwing run, and refusal of use after release. A
 * shared semaphore gets one permit for each firing it can observe.
 */
package de.galberex.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbBarrier;
import de.galberex.pb.PbDateTime;
import de.galberex.pb.PbDuration;
import de.galberex.pb.PbSignal;
import de.galberex.pb.PbTimestamp;
import de.galberex.pb.jna.PbJnaTimestampUtils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimerTest extends ModuleStarted {

	private final Semaphore fired = new Semaphore(0);

	@Test
	void eachTargetFires() throws InterruptedException {
		PbSignal signal = PbSignal.newInstance();
		signal.addSignalable(fired::release);
		PbAlert alert = PbAlert.newInstance();
		PbBarrier barrier = PbBarrier.newInstance();
		// Of the five targets, the runnable, the task and the signal each release a permit; the
		// alert and the barrier are waited on directly.
		Timer[] timers = {
				Timer.newInstance(fired::release),
				Timer.newInstance(Task.newInstance(task -> fired.release())),
				Timer.newInstance(signal),
				Timer.newInstance(alert),
				Timer.newInstance(barrier)};
		for (Timer timer : timers) {
			timer.schedule(50, TimeUnit.MILLISECONDS);
		}

		// Three permits: one each from the runnable, the task and the signal's signalable.
		assertTrue(fired.tryAcquire(3, WAIT_SECONDS, TimeUnit.SECONDS));
		assertTrue(alert.waitSet(WAIT_SECONDS * 1000));
		assertTrue(barrier.waitUnblocked(WAIT_SECONDS * 1000));
		for (Timer timer : timers) {
			timer.release();
		}
	}

	@Test
	void scheduleAtReportsTheScheduleUntilItFires() throws InterruptedException {
		Timer timer = Timer.newInstance(fired::release);
		PbTimestamp timestamp = PbTimestamp.newInstance(PbJnaTimestampUtils.now() + 500);
		timer.scheduleAt(timestamp);
		// A timestamp schedule shows up only in getScheduledTimestamp; the date-time getter stays
		// empty.
		assertSame(timestamp, timer.getScheduledTimestamp().get());
		assertFalse(timer.getScheduledDateTime().isPresent());
		assertTrue(fired.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS));
		// Once it has fired, the timer reports no schedule.
		assertFalse(timer.getScheduledTimestamp().isPresent());

		// Wall-clock milliseconds this time, unlike the timestamp clock used above.
		PbDateTime dateTime = PbDateTime.newInstance(System.currentTimeMillis() + 500);
		timer.scheduleAt(dateTime);
		assertSame(dateTime, timer.getScheduledDateTime().get());
		assertFalse(timer.getScheduledTimestamp().isPresent());
		assertTrue(fired.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS));
		assertFalse(timer.getScheduledDateTime().isPresent());
		timer.release();
	}

	@Test
	void throwingTimerIsReplacedUnscheduledAndFiresAgain() throws InterruptedException {
		Timer timer = Timer.newInstance(() -> {
			fired.release();
			throw new IllegalStateException("thrown by the test");
		});
		long month = TimeUnit.DAYS.toMillis(30);
		long monthAhead = PbJnaTimestampUtils.now() + month;
		// The returned timestamp is the target: now plus 30 days of milliseconds, or a little
		// more.
		assertTrue(timer.schedule(PbDuration.newInstance(month), TimeUnit.MILLISECONDS).getValue() >= monthAhead);
		// Each schedule replaces the one before, so only the 50 ms schedule fires and the month
		// and the hour never come.
		timer.schedule(1, TimeUnit.HOURS);
		timer.schedule(50, TimeUnit.MILLISECONDS);
		assertTrue(fired.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS));
		// The throwing function didn't leave the timer marked as scheduled.
		assertFalse(timer.isScheduled());

		timer.schedule(50, TimeUnit.MILLISECONDS);
		timer.unschedule();
		// It was unscheduled before its 50 ms had passed, so nothing fires within 300 ms.
		assertFalse(fired.tryAcquire(300, TimeUnit.MILLISECONDS));

		timer.schedule(50, TimeUnit.MILLISECONDS);
		// The timer still fires after an earlier run threw.
		assertTrue(fired.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS));
		timer.release();
	}

	@Test
	void releasedTimerRefusesUse() {
		Timer timer = Timer.newInstance(PbAlert.newInstance());
		timer.release();
		assertThrows(IllegalStateException.class, () -> timer.schedule(1, TimeUnit.MILLISECONDS));
		// Every method checks for release, scheduleAt with a date-time of 0 included.
		assertThrows(IllegalStateException.class, () -> timer.scheduleAt(PbDateTime.newInstance(0)));
		assertThrows(IllegalStateException.class, timer::unschedule);
		assertThrows(IllegalStateException.class, timer::getScheduledTimestamp);
	}
}
