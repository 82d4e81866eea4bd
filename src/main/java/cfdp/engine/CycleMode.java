/*
 * Declares three named cycle modes as constants with no fields or behaviour.
 */
package cfdp.engine;

public enum CycleMode {
	/**
	 * Reordering these changes their ordinal values and comparison order.
	 */
	DIR_THEN_DATA, DIR_NAKKED_OTHER, SERIAL_UPLINK;
}
