/*
 * Wraps an exclusive Task whose body runs a subclass's runImpl, with its own trace stream for
 * lifecycle entries. The outer object retains the Imp and starts it during construction. Releasing
 * the outer object halts the Imp, which sets extHalt and interrupts the task unless the subclass
 * hook reports it already did, and then drops the reference. Stopping the task itself happens
 * through haltTask.
 */
package de.galberex.task;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbAsserts;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;

public abstract class ExclusiveTaskTemplate extends PbRcBaseObject {

	protected final Imp imp;

	protected ExclusiveTaskTemplate(PbRcObjectSort sort, Imp imp) {
		super(sort);
		// The outer object holds its own reference to the Imp, and onRelease balances it with
		// cleanup.
		this.imp = PbRcReferences.retain(imp);
		// start needs isTask and isTrs, which the Imp constructor has already built; it sets the
		// Imp as closure and schedules the first run.
		this.imp.start();
	}

	/**
	 * Completes the trace-stream with an initial trace-anchor.<br><br>
	 *
	 * <i><u>Multithreading</u></i>
	 * <ul>
	 *   <li> Immutable:      {@code No}</li>
	 *   <li> Thread-safe:    {@code Yes}</li>
	 *   <li> Synchronizes-on is {@code isMonitor}</li>
	 * </ul>
	 *
	 * @param anchor the initial trace-anchor
	 */
	public final void completeAnchor(TraceAnchorFactory anchor) {
		synchronized(isMonitor) {
			checkReleased();
			imp.completeAnchor(anchor);
		}
	}

	/*
	 * BaseObject overrides
	 */

	@Override
	protected final void onRelease() {
		// The halt runs while this object still holds its reference, before cleanup may release
		// the Imp.
		imp.halt();
		PbRcReferences.cleanup(imp);
	}

	protected abstract static class Imp extends PbRcBaseObject {

		protected final TraceStream isTrs;
		protected final Task isTask;

		/**
		 * Guarded by isMonitor in halt, where the assertion allows it to go from false to true
		 * only once.
		 */
		protected boolean extHalt;

		protected Imp(PbRcObjectSort sort, Class<?> clazz, TraceAnchorFactory anchor) {
			super(sort);
			// TaskFunc is an inner class, so every run of the task calls runImpl on this Imp.
			this.isTask = Task.newExclusiveInstance(new TaskFunc());

			PbArguments.checkNotNull(anchor, "anchor");
			this.isTrs = Trace.newStream(clazz);
			// The stream is completed with the caller's anchor before any trace entry is appended
			// to it.
			anchor.createAndComplete(isTrs);
		}

		protected Imp(
				PbRcObjectSort sort,
				String trsStreamTitlePrefix,
				Class<?> clazz,
				TraceAnchorFactory anchor) {
			super(sort);
			this.isTask = Task.newExclusiveInstance(new TaskFunc());

			PbArguments.checkNotNull(anchor, "anchor");
			this.isTrs = Trace.newStream(trsStreamTitlePrefix, clazz);
			anchor.createAndComplete(isTrs);
		}

		public final void completeAnchor(TraceAnchorFactory anchor) {
			PbArguments.checkNotNull(anchor, "anchor");
			synchronized(isMonitor) {
				checkReleased();
				anchor.createAndComplete(isTrs);
			}
		}

		public final void halt() {
			final String trsMethod = "halt";
			synchronized(isMonitor) {
				checkReleased();
				PbAsserts.assertFalse(extHalt, "extHalt");
				isTrs.append(getClass(), trsMethod, "Initiate Halt...");
				extHalt = true;
				// The hook returns true when it has interrupted the task itself; on false the
				// default interrupt is issued here.
				if (!onHaltInterruptImpl()) {
					isTask.interrupt();
				}
			}
		}

		protected boolean onHaltInterruptImpl() {
			// implementation specific; returns whether the task has already been interrupted
			// in this method implementation, otherwise halt() interrupts the task
			return false;
		}

		protected void runImpl() {
			// impl. specific
		}

		/**
		 * Unlike halt, which only requests a stop, this halts the task and then traces it.
		 */
		protected final void haltTask() {
			final String trsMethod = "haltTask";
			isTask.halt();
			isTrs.append(getClass(), trsMethod, "Task halt.");
		}

		/*
		 * BaseObject overrides
		 */

		protected void onReleasePreparationImpl() {
			// impl. specific
		}

		protected void onReleaseImpl() {
			// impl. specific
		}

		@Override
		protected final void onRelease() {
			synchronized(isMonitor) {
				isTrs.append(getClass(), "onRelease", "Release");
				// Both subclass hooks run before the trace stream is cleaned up, so they can still
				// append entries; the base release runs last.
				onReleasePreparationImpl();
				onReleaseImpl();
				PbRcReferences.cleanup(isTrs);
				super.onRelease();
			}
		}

		private final void start() {
			// The closure is set before the first schedule, so the first run already has it.
			isTask.setClosure(this);
			isTask.schedule();
		}

		private final class TaskFunc implements Task.TaskFunction {
			@Override
			public void run(Task task) {
				runImpl();
			}
		}
	}
}
