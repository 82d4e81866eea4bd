package cfdp.engine;

/**
 * Where a transaction's machine is.
 */
public enum State {
    SENDING_FILE_DATA,
    WAITING_FOR_ACK_EOF,
    WAITING_FOR_FIN,
    RECEIVING_FILE_DATA,
    FILLING_GAPS,
    WAITING_FOR_ACK_FIN,
    FINISHED
}
