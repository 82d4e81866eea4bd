package cfdp.engine;

/**
 * CFDP condition codes; the ordinal is the code on the wire, so none may be moved or removed.
 */
public enum ConditionCode {
    NO_ERROR,
    POSITIVE_ACK_LIMIT_REACHED,
    KEEP_ALIVE_LIMIT_REACHED,
    INVALID_TRANSMISSION_MODE,
    FILESTORE_REJECTION,
    FILE_CHECKSUM_FAILURE,
    FILE_SIZE_ERROR,
    NAK_LIMIT_REACHED,
    INACTIVITY_DETECTED,
    INVALID_FILE_STRUCTURE,
    CHECK_LIMIT_REACHED,
    UNSUPPORTED_CHECKSUM_TYPE,
    CONDITION_CODE_RESERVED_12,
    CONDITION_CODE_RESERVED_13,
    SUSPEND_REQUEST_RECEIVED,
    CANCEL_REQUEST_RECEIVED;

    static ConditionCode valueOf(int i) {
        // Throws ArrayIndexOutOfBoundsException unless i is 0-15. Any 4-bit field value fits.
        return ConditionCode.values()[i];
    }
}
