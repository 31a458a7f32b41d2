/*
 * Builds the threads of a task domain from the JDK default thread factory. Each thread is named
 * from a prefix and a running index and gets one configured priority and an optional
 * uncaught-exception handler. Every runnable is wrapped so that the shared counter tracks the
 * threads currently executing their work, and so that the work is bracketed by native begin and
 * end calls. The static factories fill in NORM_PRIORITY and an empty handler where these are not
 * given.
 */
package de.galberex.task;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbConcurrentCounter;
import de.galberex.pb.PbOptional;
import de.galberex.pb.jna.PbJnaLibrary;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskDomainThreadFactory implements ThreadFactory {

	public static TaskDomainThreadFactory newInstance(
			PbConcurrentCounter runningThreads,
			String threadNamePrefix) {
		// Default priority and no handler: threads keep the delegate factory's uncaught-exception
		// handling.
		return new TaskDomainThreadFactory(
				runningThreads,
				threadNamePrefix,
				Thread.NORM_PRIORITY,
				PbOptional.empty());
	}

	public static TaskDomainThreadFactory newInstance(
			PbConcurrentCounter runningThreads,
			String threadNamePrefix,
			int threadPriority) {
		return new TaskDomainThreadFactory(
				runningThreads,
				threadNamePrefix,
				threadPriority,
				PbOptional.empty());
	}

	public static TaskDomainThreadFactory newInstance(
			PbConcurrentCounter runningThreads,
			String threadNamePrefix,
			Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		// Passing a null handler here is caught by the constructor's check on the wrapped optional
		// only if PbOptional.of rejects null itself.
		return new TaskDomainThreadFactory(
				runningThreads,
				threadNamePrefix,
				Thread.NORM_PRIORITY,
				PbOptional.of(uncaughtExceptionHandler));
	}

	public static TaskDomainThreadFactory newInstance(
			PbConcurrentCounter runningThreads,
			String threadNamePrefix,
			int threadPriority,
			Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		return new TaskDomainThreadFactory(
				runningThreads,
				threadNamePrefix,
				threadPriority,
				PbOptional.of(uncaughtExceptionHandler));
	}

	private final ThreadFactory delegate;
	private final PbConcurrentCounter runningThreads;
	private final String threadNamePrefix;
	private final int threadPriority;
	private final PbOptional<Thread.UncaughtExceptionHandler> uncaughtExceptionHandler;

	/**
	 * Next thread index, starting at 0; getAndIncrement keeps indices distinct under concurrent
	 * newThread calls.
	 */
	private final AtomicInteger threadCounter;

	private TaskDomainThreadFactory(
			PbConcurrentCounter runningThreads,
			String threadNamePrefix,
			int threadPriority,
			PbOptional<Thread.UncaughtExceptionHandler> uncaughtExceptionHandler) {
		PbArguments.checkNotNull(runningThreads, "runningThreads");
		PbArguments.checkNotNull(threadNamePrefix, "threadNamePrefix");
		PbArguments.checkNotNull(uncaughtExceptionHandler, "uncaughtExceptionHandler");

		// A value outside Thread.MIN_PRIORITY..MAX_PRIORITY would make setPriority throw on every
		// newThread, so it is rejected here.
		if (!(Thread.MIN_PRIORITY <= threadPriority && threadPriority <= Thread.MAX_PRIORITY)) {
			throw new IllegalArgumentException("Invalid threadPriority: " + threadPriority);
		}

		// The JDK default factory makes non-daemon threads with normal priority, which the checks
		// in newThread then adjust.
		this.delegate = Executors.defaultThreadFactory();
		this.threadCounter = new AtomicInteger(0);

		this.runningThreads = runningThreads;
		this.threadNamePrefix = threadNamePrefix;
		this.threadPriority = threadPriority;
		this.uncaughtExceptionHandler = uncaughtExceptionHandler;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The wrapper is passed to the delegate, so the counting and the native bracketing run on
		// the new thread itself.
		Thread thread = delegate.newThread(new StartupShutdownImpl(runningThreads, r));

		// This replaces the default name; for example, prefix "io" yields "io [0]", then "io [1]".
		thread.setName(threadNamePrefix + " [" + threadCounter.getAndIncrement() + "]");
		// The default factory gives NORM_PRIORITY, so setPriority is called only for other values;
		// Java caps it at the thread group's maximum.
		if (thread.getPriority() != threadPriority) {
			thread.setPriority(threadPriority);
		}

		// When the optional is empty, the thread keeps its default handling of uncaught
		// exceptions.
		if (uncaughtExceptionHandler.isPresent()) {
			thread.setUncaughtExceptionHandler(uncaughtExceptionHandler.get());
		}

		return thread;
	}

	private static final class StartupShutdownImpl implements Runnable {

		private final PbConcurrentCounter runningThreads;
		private final Runnable delegate;

		private StartupShutdownImpl(PbConcurrentCounter runningThreads, Runnable delegate) {
			PbArguments.checkNotNull(runningThreads, "runningThreads");
			PbArguments.checkNotNull(delegate, "delegate");

			this.runningThreads = runningThreads;
			this.delegate = delegate;
		}

		@Override
		public void run() {
			// Counted when the thread starts running, not when it is created, so threads that are
			// built but never started do not count.
			runningThreads.increment();

			PbJnaLibrary.pb___ThreadEncapsulateBegin(null);
			try {
				delegate.run();
			} finally {
				PbJnaLibrary.pb___ThreadEncapsulateEnd();

				runningThreads.decrement();
			}
		}
	}
}
