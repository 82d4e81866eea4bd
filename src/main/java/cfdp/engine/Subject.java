package cfdp.engine;

/**
 * Kinds of log output a User may ask for (User.ofInterest).
 */
public enum Subject {
    DEBUG_PDU,
    PERSIST,
    FILE_DIRECTIVE_IN_OR_OUT
}
