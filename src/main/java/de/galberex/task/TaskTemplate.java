package de.galberex.task;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;

/**
 * A task object whose Imp runs on the task domain; how it halts is up to the subclass.
 */
public abstract class TaskTemplate extends PbRcBaseObject {

	protected final Imp imp;

	protected TaskTemplate(PbRcObjectSort sort, Imp imp) {
		super(sort);
		// As in ExclusiveTaskTemplate: the wrapper's own reference to imp goes in onRelease.
		this.imp = PbRcReferences.retain(imp);
		this.imp.start();
	}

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
		imp.halt();
		PbRcReferences.cleanup(imp);
	}

	protected abstract static class Imp extends PbRcBaseObject {

		protected final TraceStream isTrs;
		protected final Task isTask;

		protected Imp(PbRcObjectSort sort, Class<?> clazz, TraceAnchorFactory anchorFactory) {
			this(sort, anchorFactory, Trace.newStream(clazz));
		}

		protected Imp(
				PbRcObjectSort sort,
				String trsStreamTitlePrefix,
				Class<?> clazz,
				TraceAnchorFactory anchorFactory) {
			this(sort, anchorFactory, Trace.newStream(trsStreamTitlePrefix, clazz));
		}

		private Imp(PbRcObjectSort sort, TraceAnchorFactory anchorFactory, TraceStream trs) {
			super(sort);
			// Each run holds isMonitor, so it never overlaps halt, completeAnchor or a subclass's
			// own synchronized methods.
			this.isTask = Task.newInstance(task -> {
				synchronized(isMonitor) {
					runImpl();
				}
			});

			this.isTrs = trs;
			PbArguments.checkNotNull(anchorFactory, "anchorFactory");
			anchorFactory.createAndComplete(isTrs);
		}

		public final void completeAnchor(TraceAnchorFactory anchor) {
			PbArguments.checkNotNull(anchor, "anchor");
			synchronized(isMonitor) {
				checkReleased();
				anchor.createAndComplete(isTrs);
			}
		}

		public final void halt() {
			synchronized(isMonitor) {
				checkReleased();
				haltImpl();
			}
		}

		protected void haltImpl() {
			// impl. specific
		}

		protected void startImpl() {
			isTask.schedule();
		}

		protected void runImpl() {
			// impl. specific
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
				onReleasePreparationImpl();
				onReleaseImpl();
				PbRcReferences.cleanup(isTrs);
				super.onRelease();
			}
		}

		/**
		 * The closure is set before the first run, so the task has it from its start.
		 */
		private void start() {
			synchronized(isMonitor) {
				isTask.setClosure(this);
				startImpl();
			}
		}
	}
}
