/*
 * Gives each test class a started task module and a TEST trace stream, on which anchor() builds a
 * new factory per call. After the last test the stream is cleaned up first, then the module is
 * shut down and waited for.
 */
package de.galberex.task;

import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the task module for a test class and shuts it down after it.
 */
abstract class ModuleStarted {

	static final long WAIT_SECONDS = 10;

	private static TraceStream testTrs;

	@BeforeAll
	static void startModule() {
		TaskModule.INSTANCE.startup();
		testTrs = Trace.newStream("TEST");
	}

	@AfterAll
	static void stopModule() {
		PbRcReferences.cleanup(testTrs);
		TaskModule.INSTANCE.shutdown();
		TaskModule.INSTANCE.shutdownWait();
	}

	static TraceAnchorFactory anchor() {
		return TraceAnchorFactory.newInstance(testTrs);
	}
}
