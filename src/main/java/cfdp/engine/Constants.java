package cfdp.engine;

/**
 * Short names for the four roles.
 */
class Constants {
    /**
     * S is the sender and R the receiver; the digit is the class.
     */
    static final Role S_1 = Role.CLASS_1_SENDER;
    static final Role S_2 = Role.CLASS_2_SENDER;
    static final Role R_1 = Role.CLASS_1_RECEIVER;
    static final Role R_2 = Role.CLASS_2_RECEIVER;
}
