/*
 * Each wait below gives up after 5000 ms and prints false rather than blocking for ever.
 * Everything made here is released before shutdown, and shutdownWait follows shutdown, so the
 * program ends only after the module's threads are done.
 */
import de.galberex.pb.PbAlert;
import de.galberex.pb.PbBarrier;
import de.galberex.pb.PbDateTime;
import de.galberex.pb.PbDuration;
import de.galberex.pb.PbTimestamp;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.TaskModule;
import de.galberex.task.TimeCorrelator;
import de.galberex.task.Timer;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;

import java.util.concurrent.TimeUnit;

/**
 * Starts the task module, fires two timers, converts with a time correlator, and stops it all.
 */
public class Example {

	public static void main(String[] args) throws InterruptedException {
		TaskModule.INSTANCE.startup();

		PbBarrier fired = PbBarrier.newInstance();
		Timer functionTimer = Timer.newInstance(() -> {
			System.out.println("Trigger function fired on " + Thread.currentThread().getName());
			fired.unblock();
		});
		functionTimer.schedule(PbDuration.newInstance(200), TimeUnit.MILLISECONDS);
		// The function unblocks the barrier from the timer's thread, whose name it prints, so true
		// means it ran within the wait.
		System.out.println("Trigger function fired in time: " + fired.waitUnblocked(5000));

		PbAlert alert = PbAlert.newInstance();
		Timer alertTimer = Timer.newInstance(alert);
		// An absolute epoch-millisecond time 300 ms ahead, unlike the relative schedule above; the
		// printed now lets the two times be compared.
		PbDateTime at = PbDateTime.newInstance(System.currentTimeMillis() + 300);
		alertTimer.scheduleAt(at);
		System.out.println("Alert scheduled at " + at.getTimestamp() + " set: " + alert.waitSet(5000)
				+ ", now " + System.currentTimeMillis());

		TraceStream trs = Trace.newStream("EXAMPLE");
		TimeCorrelator correlator = TimeCorrelator.newInstance(TraceAnchorFactory.newInstance(trs));
		long now = System.currentTimeMillis();
		// After the round trip, the printed date-time is expected to equal now, as
		// TimeCorrelatorTest asserts.
		PbTimestamp timestamp = correlator.toTimestamp(PbDateTime.newInstance(now));
		System.out.println("Date-time " + now + " is timestamp " + timestamp.getValue()
				+ ", which is date-time " + correlator.toDateTime(timestamp).getTimestamp());

		// Timers and correlator go first, then the trace stream behind the correlator's anchor
		// factory, all before the module shuts down.
		correlator.release();
		alertTimer.release();
		functionTimer.release();
		PbRcReferences.cleanup(trs);

		TaskModule.INSTANCE.shutdown();
		TaskModule.INSTANCE.shutdownWait();
		System.out.println("Task module shut down");
	}
}
