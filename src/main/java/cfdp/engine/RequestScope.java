package cfdp.engine;

/**
 * Chooses which field of Request selects the machines.
 */
public enum RequestScope {
    //  Only the given transaction.
    TRANSACTION,

    //  All transactions.
    ALL,

    //  Transactions with the given entity.
    ENTITY,

    //  Here only Class 1 machines will be affected.
    CLASS_1,

    //  Here only Class 2 machine will be affected.
    CLASS_2,
}
