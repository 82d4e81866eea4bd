package cfdp.engine;

/**
 * File directive codes; the ordinal is the code on the wire, so none may be moved or removed.
 */
enum FileDirCode {
    CFDP_FILE_DIR_RESERVED,
    FILE_DIR_RESERVED_1,
    FILE_DIR_RESERVED_2,
    FILE_DIR_RESERVED_3,
    EOF_PDU,
    FIN_PDU,
    ACK_PDU,
    MD_PDU,
    NAK_PDU,
    PROMPT_PDU,
    FILE_DIR_RESERVED_10,
    FILE_DIR_RESERVED_11,
    KEEP_ALIVE_PDU,
    FILE_DIR_RESERVED_13,
    FILE_DIR_RESERVED_14,
    FILE_DIR_RESERVED_15;

    static FileDirCode valueOf(int i) {
        // Throws ArrayIndexOutOfBoundsException for i outside 0-15.
        return FileDirCode.values()[i];
    }
}
