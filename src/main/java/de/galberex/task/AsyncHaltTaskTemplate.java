/*
 * Adds an asynchronous halt to the task template. A halt request runs the base halt, sets extHalt,
 * calls the subclass hook and reschedules the task. Actually stopping the task is left to a later
 * call of haltTask.
 */
package de.galberex.task;

import de.galberex.pb.PbAsserts;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.trace.TraceAnchorFactory;

public abstract class AsyncHaltTaskTemplate extends TaskTemplate {

	protected AsyncHaltTaskTemplate(PbRcObjectSort sort, Imp imp) {
		super(sort, imp);
	}

	protected abstract static class Imp extends TaskTemplate.Imp {

		/**
		 * Set once by haltImpl. The assertion there makes a second halt on the same Imp fail.
		 */
		protected boolean extHalt;

		protected Imp(PbRcObjectSort sort, Class<?> clazz, TraceAnchorFactory anchorFactory) {
			super(sort, clazz, anchorFactory);
		}

		protected Imp(
				PbRcObjectSort sort,
				String trsStreamTitlePrefix,
				Class<?> clazz,
				TraceAnchorFactory anchorFactory) {
			super(sort, trsStreamTitlePrefix, clazz, anchorFactory);
		}

		/*
		 * TaskTemplate.Imp overrides
		 */

		@Override
		protected final void haltImpl() {
			final String trsMethod = "haltImpl";
			PbAsserts.assertFalse(extHalt, "extHalt");

			super.haltImpl();

			isTrs.append(getClass(), trsMethod, "Initiate Halt...");
			// The flag is set before the hook and the reschedule, so both of them, and the run the
			// reschedule causes, already see the halt as requested.
			extHalt = true;
			onHaltCustomImpl();
			isTask.schedule();
		}

		protected void onHaltCustomImpl() {
			// nop
		}

		protected final void haltTask() {
			final String trsMethod = "haltTask";
			isTask.halt();
			isTrs.append(getClass(), trsMethod, "Task halt.");
		}
	}
}
