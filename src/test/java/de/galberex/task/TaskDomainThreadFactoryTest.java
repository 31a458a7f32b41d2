/*
 * Checks that threads are named with the prefix and a running index in brackets, get the given
 * priority and uncaught-exception handler, and are counted only while they run, even when their
 * runnable throws. Out-of-range priorities and null arguments are refused.
 */
package de.galberex.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.galberex.pb.PbConcurrentCounter;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TaskDomainThreadFactoryTest {

	private final PbConcurrentCounter counter = PbConcurrentCounter.newInstance();

	@Test
	void namesConfiguresAndCountsThreads() throws InterruptedException {
		Thread.UncaughtExceptionHandler handler = (thread, e) -> { };
		TaskDomainThreadFactory factory = TaskDomainThreadFactory.newInstance(counter, "prefix", 3, handler);
		AtomicInteger counted = new AtomicInteger(-1);
		// The runnable reads the counter from inside the thread, so a 1 shows that the thread
		// counts itself while it runs.
		Thread first = factory.newThread(() -> counted.set(counter.get()));
		assertEquals("prefix [0]", first.getName());
		assertEquals("prefix [1]", factory.newThread(() -> { }).getName());
		assertEquals(3, first.getPriority());
		assertSame(handler, first.getUncaughtExceptionHandler());

		first.start();
		first.join();
		assertEquals(1, counted.get());
		// After join the count is back to 0, so the thread uncounts itself on the way out.
		assertEquals(0, counter.get());

		Thread throwing = factory.newThread(() -> {
			throw new IllegalStateException("thrown by the test");
		});
		throwing.start();
		throwing.join();
		// A throwing runnable still leaves the count at 0; the test's no-op handler takes the
		// exception.
		assertEquals(0, counter.get());
	}

	@Test
	void refusesPrioritiesOutOfRangeAndNullArguments() {
		// Priorities 0 and 11 lie outside Thread's range of 1 to 10.
		assertThrows(IllegalArgumentException.class, () -> TaskDomainThreadFactory.newInstance(counter, "prefix", 0));
		assertThrows(IllegalArgumentException.class, () -> TaskDomainThreadFactory.newInstance(counter, "prefix", 11));
		assertThrows(NullPointerException.class, () -> TaskDomainThreadFactory.newInstance(null, "prefix"));
		assertThrows(NullPointerException.class, () -> TaskDomainThreadFactory.newInstance(counter, null));
		assertThrows(
				NullPointerException.class,
				() -> TaskDomainThreadFactory.newInstance(counter, "prefix", (Thread.UncaughtExceptionHandler) null));
	}
}
