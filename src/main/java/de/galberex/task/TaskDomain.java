package de.galberex.task;

/**
 * The shared task domain: one thread per processor, on which Task.newInstance's tasks run.
 */
public final class TaskDomain {

	private static volatile TaskDomainExecutorService executorService;

	public static void _startup() {
		executorService = TaskDomainExecutorService.newInstance(
				"TaskDomain",
				Runtime.getRuntime().availableProcessors());
	}

	public static void _shutdown() {
		executorService.shutdown();
	}

	static TaskDomainExecutorService executorService() {
		return executorService;
	}

	private TaskDomain() {

	}
}
