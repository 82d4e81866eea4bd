package cfdp.engine;

/**
 * How a transaction ended; FINAL_STATUS_UNKNOWN while it has not.
 */
public enum FinalStatus {
    /**
     * Every machine starts here; the calls to finish in Machine pass only the other three.
     */
    FINAL_STATUS_UNKNOWN,
    FINAL_STATUS_SUCCESSFUL,
    FINAL_STATUS_CANCELLED,
    FINAL_STATUS_ABANDONED
}
