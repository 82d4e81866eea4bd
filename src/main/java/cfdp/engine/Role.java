package cfdp.engine;

/**
 * The part a machine plays in its transaction.
 */
public enum Role {
    CLASS_1_SENDER,
    CLASS_1_RECEIVER,
    CLASS_2_SENDER,
    CLASS_2_RECEIVER,
    ROLE_UNDEFINED;

    /**
     * Senders and ROLE_UNDEFINED are both treated as "not a receiver".
     */
    public boolean isReceiver() {
        return this == CLASS_1_RECEIVER || this == CLASS_2_RECEIVER;
    }
}
