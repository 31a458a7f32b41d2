package de.galberex.pb;

/**
 * Stand-in for the base library's timer callback, which can't be had.
 */
public interface PbTimerTriggerFunc {

	void execute();
}
