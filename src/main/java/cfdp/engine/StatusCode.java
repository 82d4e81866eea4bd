package cfdp.engine;

/**
 * The 2-bit transaction status of an ACK PDU; the ordinal is the code on the wire.
 */
public enum StatusCode {
    UNDEFINED,
    ACTIVE,
    TERMINATED,
    UNRECOGNIZED;

    /**
     * i must be 0 to 3 (the 2-bit field); any other value makes the array index throw.
     */
    static StatusCode valueOf(int i) {
        return StatusCode.values()[i];
    }
}
