package cfdp.engine;

/**
 * What a program hands to the engine: its comm link, filestore, MIB, user and settings.
 */
public interface Client {
    CommLink getCommLink();

    Filestore getFilestore();

    /**
     * Engine.createManager stores this MIB in the engine's shared state.
     */
    MIB getMIB();

    /**
     * Engine.createManager sends the engine's log to this user.
     */
    User getUser();

    FilestoreRequestHandler getRequestHandler();

    /**
     * The clock for the engine's timers, or null for the system clock.
     */
    Clock getClock();

    /**
     * The directory to restore the engine's state from at start, or null.
     */
    String getRestoreDir();

    /**
     * Takes back the MIB that was saved with the engine's state.
     */
    boolean restore(MIB mib);

    ChecksumAlgorithm getEofPduChecksumAlgorithm();

    boolean getEofPduChecksumValidationEnabled();
}
