/*
 * Drives both task templates through subclasses that log events. Each event adds to an ordered
 * list and leaves one semaphore permit, so a test waits for a count of events and then compares
 * the whole list.
 */
package de.galberex.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskTemplatesTest extends ModuleStarted {

	private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(
			TaskModule.INSTANCE,
			TaskTemplatesTest.class);

	private final List<String> events = new CopyOnWriteArrayList<>();
	private final Semaphore eventCount = new Semaphore(0);

	private void event(String event) {
		events.add(event);
		eventCount.release();
	}

	private void awaitEvents(String... expected) throws InterruptedException {
		// Each event leaves a permit, so waiting for all events so far puts them back.
		assertTrue(eventCount.tryAcquire(expected.length, WAIT_SECONDS, TimeUnit.SECONDS), events::toString);
		eventCount.release(expected.length);
		// Exact equality, so an extra or reordered event fails even when enough permits arrived.
		assertEquals(List.of(expected), events);
	}

	@Test
	void exclusiveRunsOnItsOwnThreadUntilReleaseWakesIt() throws InterruptedException {
		BlockingImp imp = new BlockingImp();
		Exclusive exclusive = new Exclusive(imp);
		// The template retains imp when it is built, so the test can drop its own reference here.
		PbRcReferences.cleanup(imp);
		awaitEvents("run on ExclusiveTask");

		exclusive.release();
		// Expected order: release interrupts the blocked run, which then sees extHalt set, and
		// only after that do the release hooks run.
		awaitEvents("run on ExclusiveTask", "woken, extHalt true", "preparation", "release");
		// completeAnchor passes through checkReleased, which the test expects to throw once the
		// template is released.
		assertThrows(IllegalStateException.class, () -> exclusive.completeAnchor(anchor()));
	}

	@Test
	void asyncHaltRunsOnDomainAndHaltsThroughItsTask() throws InterruptedException {
		RecordingImp imp = new RecordingImp();
		AsyncHalt asyncHalt = new AsyncHalt(imp);
		PbRcReferences.cleanup(imp);
		awaitEvents("run on TaskDomain");

		asyncHalt.release();
		// Expected order: the custom halt hook, then a last run of the task that sees extHalt and
		// halts it, then the release hook.
		awaitEvents("run on TaskDomain", "halt custom", "halt run", "release");
	}

	@Test
	void asyncHaltRefusesSecondHalt() {
		RecordingImp imp = new RecordingImp();
		AsyncHalt asyncHalt = new AsyncHalt(imp);
		PbRcReferences.cleanup(imp);
		asyncHalt.imp.halt();
		// The test expects an AssertionError here, not the IllegalStateException of a released
		// object.
		assertThrows(AssertionError.class, asyncHalt.imp::halt);
	}

	private static final class Exclusive extends ExclusiveTaskTemplate {
		Exclusive(BlockingImp imp) {
			super(SORT, imp);
		}
	}

	private final class BlockingImp extends ExclusiveTaskTemplate.Imp {
		BlockingImp() {
			super(SORT, Exclusive.class, anchor());
		}

		@Override
		protected void runImpl() {
			// The regex strips the bracketed index, leaving only the executor's thread-name
			// prefix.
			event("run on " + Thread.currentThread().getName().replaceAll(" \\[.*", ""));
			try {
				// Nothing counts this latch down, so only an interrupt or the timeout ends the
				// wait.
				new CountDownLatch(1).await(WAIT_SECONDS, TimeUnit.SECONDS);
			} catch(InterruptedException e) {
				event("woken, extHalt " + extHalt);
			}
			haltTask();
		}

		@Override
		protected void onReleasePreparationImpl() {
			event("preparation");
		}

		@Override
		protected void onReleaseImpl() {
			event("release");
		}
	}

	private static final class AsyncHalt extends AsyncHaltTaskTemplate {
		AsyncHalt(RecordingImp imp) {
			super(SORT, imp);
		}
	}

	private final class RecordingImp extends AsyncHaltTaskTemplate.Imp {
		RecordingImp() {
			super(SORT, AsyncHalt.class, anchor());
		}

		@Override
		protected void runImpl() {
			if (extHalt) {
				event("halt run");
				haltTask();
			} else {
				event("run on " + Thread.currentThread().getName().replaceAll(" \\[.*", ""));
			}
		}

		@Override
		protected void onHaltCustomImpl() {
			event("halt custom");
		}

		@Override
		protected void onReleaseImpl() {
			event("release");
		}
	}
}
