package de.galberex.task;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceStream;

/**
 * Runs its function on the task domain, or, for an exclusive task, on a thread of its own. Runs of
 * one task never overlap; schedules made before a run starts add at most one more run.
 */
public final class Task {

	public interface TaskFunction {
		void run(Task task);
	}

	private static volatile TraceStream taskTrs;
	private static volatile TaskDomainExecutorService exclusiveExecutorService;
	private static volatile boolean halted;

	public static Task newInstance(TaskFunction function) {
		return new Task(function, false);
	}

	public static Task newExclusiveInstance(TaskFunction function) {
		return new Task(function, true);
	}

	public static void _startup() {
		taskTrs = Trace.newStream("TASK");
		exclusiveExecutorService = TaskDomainExecutorService.newExclusiveInstance("ExclusiveTask");
		halted = false;
	}

	public static void _halt() {
		halted = true;
	}

	public static void _shutdown() {
		exclusiveExecutorService.shutdown();
		PbRcReferences.cleanup(taskTrs);
	}

	private final Object fixMonitor = new Object();
	private final TaskFunction fixFunction;
	private final boolean fixExclusive;

	private boolean intScheduled;
	private boolean intActive;
	private boolean intHalted;
	private Thread intThread;
	private Object intClosure;

	private Task(TaskFunction function, boolean exclusive) {
		PbArguments.checkNotNull(function, "function");
		this.fixFunction = function;
		this.fixExclusive = exclusive;
	}

	/**
	 * The closure is kept until the task has halted and no run is under way.
	 */
	public void setClosure(Object closure) {
		synchronized(fixMonitor) {
			intClosure = PbRcReferences.retain(closure);
		}
	}

	public Timer newTimer() {
		return Timer.newInstance(this);
	}

	public void schedule() {
		synchronized(fixMonitor) {
			if (intHalted || halted) {
				return;
			}
			if (!intActive) {
				(fixExclusive ? exclusiveExecutorService : TaskDomain.executorService()).execute(this::run);
				intActive = true;
			}
			intScheduled = true;
		}
	}

	/**
	 * No run starts after this; a run under way, even the caller's own, goes on to its end.
	 */
	public void halt() {
		Object closure = null;
		synchronized(fixMonitor) {
			intHalted = true;
			if (!intActive) {
				closure = intClosure;
				intClosure = null;
			}
		}
		PbRcReferences.cleanup(closure);
	}

	public void interrupt() {
		synchronized(fixMonitor) {
			if (intThread != null) {
				intThread.interrupt();
			}
		}
	}

	private void run() {
		while (nextRun()) {
			try {
				fixFunction.run(this);
			} catch(Throwable e) {
				taskTrs.setNotable();
				taskTrs.setProperty("uncaughtException", e);
			}
		}
	}

	private boolean nextRun() {
		Object closure = null;
		synchronized(fixMonitor) {
			// A late interrupt of the run before must not reach the next one on this thread.
			intThread = null;
			Thread.interrupted();
			if (intScheduled && !intHalted && !halted) {
				intScheduled = false;
				intThread = Thread.currentThread();
				return true;
			}
			intActive = false;
			if (intHalted) {
				closure = intClosure;
				intClosure = null;
			}
		}
		PbRcReferences.cleanup(closure);
		return false;
	}
}
