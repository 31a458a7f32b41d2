package de.galberex.task;

import de.galberex.pb.PbConcurrentCounter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executor of the task domain and of exclusive tasks. All their threads are counted in one
 * counter, so _shutdownWait can wait for every one of them to end.
 */
public final class TaskDomainExecutorService extends ThreadPoolExecutor {

	private static final PbConcurrentCounter runningThreads = PbConcurrentCounter.newInstance();

	/**
	 * @return an executor with a fixed number of threads
	 */
	public static TaskDomainExecutorService newInstance(String threadNamePrefix, int threadCount) {
		return new TaskDomainExecutorService(
				threadNamePrefix,
				threadCount,
				threadCount,
				new LinkedBlockingQueue<>());
	}

	/**
	 * @return an executor that gives each run a thread of its own, new or idle
	 */
	public static TaskDomainExecutorService newExclusiveInstance(String threadNamePrefix) {
		return new TaskDomainExecutorService(
				threadNamePrefix,
				0,
				Integer.MAX_VALUE,
				new SynchronousQueue<>());
	}

	/**
	 * Blocks until every thread of these executors has ended, which follows their shutdown.
	 */
	public static void _shutdownWait() {
		try {
			runningThreads.waitZero();
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private TaskDomainExecutorService(
			String threadNamePrefix,
			int coreThreads,
			int maxThreads,
			BlockingQueue<Runnable> queue) {
		super(
				coreThreads,
				maxThreads,
				60,
				TimeUnit.SECONDS,
				queue,
				TaskDomainThreadFactory.newInstance(runningThreads, threadNamePrefix));
	}
}
