/*
 * Checks Task directly on a started module. Several schedules made during a run add just one more
 * run, with no overlap. A throwing function doesn't stop later runs, halt does stop them, and
 * interrupt wakes an exclusive task's blocked run.
 */
package de.galberex.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TaskTest extends ModuleStarted {

	@Test
	void runsOncePerScheduleWithoutOverlapAndCoalesces() throws InterruptedException {
		Semaphore started = new Semaphore(0);
		CountDownLatch gate = new CountDownLatch(1);
		AtomicInteger running = new AtomicInteger();
		AtomicBoolean overlapped = new AtomicBoolean();
		Task task = Task.newInstance(t -> {
			// Records an overlap if a run starts while another is still counted as running.
			overlapped.compareAndSet(false, running.incrementAndGet() > 1);
			started.release();
			try {
				gate.await(WAIT_SECONDS, TimeUnit.SECONDS);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			running.decrementAndGet();
		});
		task.schedule();
		assertTrue(started.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS));
		// The first run is still active, so these three schedules only set the pending flag in
		// Task.schedule, giving a single further run.
		task.schedule();
		task.schedule();
		task.schedule();
		gate.countDown();

		assertTrue(started.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS));
		// No third run within 300 ms, so the three schedules became one.
		assertFalse(started.tryAcquire(300, TimeUnit.MILLISECONDS));
		assertFalse(overlapped.get());
	}

	@Test
	void throwingFunctionLeavesTaskUsableAndHaltStopsRuns() throws InterruptedException {
		Semaphore runs = new Semaphore(0);
		Task task = Task.newInstance(t -> {
			runs.release();
			throw new IllegalStateException("thrown by the test");
		});
		task.schedule();
		assertTrue(runs.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS));
		// Task.run caught the exception and wrote it to the trace stream, so the task still runs
		// when scheduled again.
		task.schedule();
		assertTrue(runs.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS));

		task.halt();
		task.schedule();
		assertFalse(runs.tryAcquire(300, TimeUnit.MILLISECONDS));
	}

	@Test
	void exclusiveTaskIsWokenByInterrupt() throws InterruptedException {
		CountDownLatch blocked = new CountDownLatch(1);
		CountDownLatch woken = new CountDownLatch(1);
		Task task = Task.newExclusiveInstance(t -> {
			blocked.countDown();
			try {
				new CountDownLatch(1).await(WAIT_SECONDS, TimeUnit.SECONDS);
			} catch(InterruptedException e) {
				woken.countDown();
			}
		});
		task.schedule();
		assertTrue(blocked.await(WAIT_SECONDS, TimeUnit.SECONDS));
		// interrupt reaches the thread that nextRun recorded at the start of the current run.
		task.interrupt();
		assertTrue(woken.await(WAIT_SECONDS, TimeUnit.SECONDS));
	}
}
