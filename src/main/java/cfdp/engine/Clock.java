package cfdp.engine;

/**
 * The time source of the engine's timers.
 */
public interface Clock {
    /**
     * Milliseconds. Engine.createManager installs this for Timer when a client gives one.
     */
    long now_ms();
}
