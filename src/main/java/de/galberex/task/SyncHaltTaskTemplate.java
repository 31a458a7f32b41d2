package de.galberex.task;

import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.trace.TraceAnchorFactory;

/**
 * A task template whose halt stops the task there and then.
 */
public abstract class SyncHaltTaskTemplate extends TaskTemplate {

	protected SyncHaltTaskTemplate(PbRcObjectSort sort, Imp imp) {
		super(sort, imp);
	}

	protected abstract static class Imp extends TaskTemplate.Imp {

		protected Imp(PbRcObjectSort sort, Class<?> clazz, TraceAnchorFactory anchorFactory) {
			super(sort, clazz, anchorFactory);
		}

		/*
		 * TaskTemplate.Imp overrides
		 */

		@Override
		protected final void haltImpl() {
			super.haltImpl();
			isTrs.append(getClass(), "haltImpl", "Halt.");
			// No run of the task starts after this.
			isTask.halt();
		}
	}
}
