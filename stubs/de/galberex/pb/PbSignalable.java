package de.galberex.pb;

/**
 * Stand-in for the base library's signal listener, which can't be had.
 */
public interface PbSignalable {

	void signal();
}
