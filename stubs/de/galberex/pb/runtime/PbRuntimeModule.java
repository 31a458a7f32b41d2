package de.galberex.pb.runtime;

/**
 * Stand-in for the base library's runtime module, which can't be had: each public step calls the
 * module's own implementation.
 */
public abstract class PbRuntimeModule {

	public final boolean startup() {
		return startupImpl();
	}

	public final void halt() {
		haltImpl();
	}

	public final void shutdown() {
		shutdownImpl();
	}

	public final void shutdownWait() {
		shutdownWaitImpl();
	}

	protected abstract boolean startupImpl();

	protected abstract void haltImpl();

	protected abstract void shutdownImpl();

	protected abstract void shutdownWaitImpl();
}
