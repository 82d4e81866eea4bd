/*
 * Tells whether a transaction's file data arrived complete.
 */
package cfdp.engine;

public enum DeliveryCode {
	DATA_COMPLETE,
	DATA_INCOMPLETE;
	
	/**
	 * Maps an ordinal back to its constant; 0 gives DATA_COMPLETE, 1 gives DATA_INCOMPLETE.
	 */
	static DeliveryCode valueOf(int i) { 
        return DeliveryCode.values()[i]; 
    } 
}
