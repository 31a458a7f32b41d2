/*
 * Runs the module's whole life in one test: startup, a run held open on a domain thread, halt,
 * shutdown and shutdownWait. It checks that a schedule after halt adds no run, and that
 * shutdownWait returns only after the held run ends and the domain threads have ended.
 */
package de.galberex.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TaskModuleTest {

	@Test
	void startsRunsHaltsAndShutsDown() throws InterruptedException {
		assertTrue(TaskModule.INSTANCE.startup());
		Semaphore runs = new Semaphore(0);
		CountDownLatch gate = new CountDownLatch(1);
		Task task = Task.newInstance(t -> {
			runs.release();
			try {
				gate.await(ModuleStarted.WAIT_SECONDS, TimeUnit.SECONDS);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		task.schedule();
		assertTrue(runs.tryAcquire(ModuleStarted.WAIT_SECONDS, TimeUnit.SECONDS));
		// Domain threads are picked out by name prefix while they exist, so that each can be
		// checked as ended at the close.
		List<Thread> domainThreads = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("TaskDomain ["))
				.collect(Collectors.toList());

		TaskModule.INSTANCE.halt();
		task.schedule();
		TaskModule.INSTANCE.shutdown();
		Thread waiter = new Thread(TaskModule.INSTANCE::shutdownWait);
		waiter.start();
		// The run under way holds a domain thread, so shutdownWait waits for it.
		waiter.join(300);
		assertTrue(waiter.isAlive());
		gate.countDown();
		waiter.join(ModuleStarted.WAIT_SECONDS * 1000);
		assertFalse(waiter.isAlive());

		// The first run's permit was taken above, so 0 means the schedule after halt gave no
		// second run.
		assertEquals(0, runs.availablePermits());
		assertFalse(domainThreads.isEmpty());
		for (Thread thread : domainThreads) {
			thread.join(1000);
			assertFalse(thread.isAlive(), thread.getName());
		}
	}
}
