/*
 * Registers the task subsystem as a runtime module. Startup brings up Task, TaskDomain and Timer
 * in that order and reports success, halting affects only Task, shutdown follows the startup
 * order, and the final wait is on the domain executor service.
 */
package de.galberex.task;

import de.galberex.pb.runtime.PbRuntimeModule;

public final class TaskModule extends PbRuntimeModule {

	public static final TaskModule INSTANCE = new TaskModule();

	private TaskModule() {

	}

	@Override
	protected boolean startupImpl() {
		Task._startup();
		TaskDomain._startup();
		Timer._startup();
		return true;
	}

	@Override
	protected void haltImpl() {
		Task._halt();
	}

	@Override
	protected void shutdownImpl() {
		Task._shutdown();
		TaskDomain._shutdown();
		Timer._shutdown();
	}

	@Override
	protected void shutdownWaitImpl() {
		TaskDomainExecutorService._shutdownWait();
	}
}
