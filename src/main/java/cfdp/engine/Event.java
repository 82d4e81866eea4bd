package cfdp.engine;

/**
 * What a machine's state table reacts to.
 */
enum Event {
    RECEIVED_PUT_REQUEST,
    THROTTLE_OUTGOING_FILE_DATA_PDU,
    RECEIVED_MD_PDU,
    RECEIVED_FD_PDU,
    RECEIVED_EOF_PDU,
    RECEIVED_ACK_EOF_PDU,
    RECEIVED_NAK_PDU,
    RECEIVED_FIN_PDU,
    RECEIVED_ACK_FIN_PDU
}
