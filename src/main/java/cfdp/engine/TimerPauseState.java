package cfdp.engine;

import java.io.Serializable;

/**
 * This class is used to hold the pause state for timers when the various
 * PDU processing is started.
 */
class TimerPauseState implements Serializable {
    /**
     * Each flag records whether that timer was paused when PDU processing began.
     */
    boolean ackPaused;
    boolean nakPaused;
    boolean inactivityPaused;
}
