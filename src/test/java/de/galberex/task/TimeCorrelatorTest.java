/*
 * Checks that a correlator converts wall-clock milliseconds to timestamps and back, through both
 * the Pb types and raw longs, and that every method refuses use once released.
 */
package de.galberex.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galberex.pb.PbDateTime;
import de.galberex.pb.PbTimestamp;
import de.galberex.pb.jna.PbJnaTimestampUtils;

import org.junit.jupiter.api.Test;

class TimeCorrelatorTest extends ModuleStarted {

	@Test
	void convertsBothWaysUntilReleased() {
		TimeCorrelator correlator = TimeCorrelator.newInstance(anchor());
		long now = System.currentTimeMillis();
		PbTimestamp timestamp = correlator.toTimestamp(PbDateTime.newInstance(now));
		// It must lie within 100 of the timestamp clock read just after, so now maps to about the
		// current timestamp.
		assertTrue(Math.abs(timestamp.getValue() - PbJnaTimestampUtils.now()) < 100);
		assertEquals(timestamp.getValue(), correlator.toTimestamp(now).getValue());
		// The round trip gives back exactly the same milliseconds.
		assertEquals(now, correlator.toDateTime(timestamp).getTimestamp());
		assertEquals(now, correlator.toDateTime(timestamp.getValue()).getTimestamp());

		correlator.release();
		// The halted task has dropped its hold on the Imp, so the Imp is released too.
		assertThrows(IllegalStateException.class, correlator.imp::halt);
		// Both overloads of each conversion throw once the correlator is released.
		assertThrows(IllegalStateException.class, () -> correlator.toTimestamp(now));
		assertThrows(IllegalStateException.class, () -> correlator.toTimestamp(PbDateTime.newInstance(now)));
		assertThrows(IllegalStateException.class, () -> correlator.toDateTime(timestamp));
		assertThrows(IllegalStateException.class, () -> correlator.toDateTime(now));
		assertThrows(IllegalStateException.class, () -> correlator.addCorrelationUpdatedSignalable(() -> { }));
	}
}
