/*
 * Names which kind of timer a transaction reports, NO_TIMER meaning none.
 */
package cfdp.engine;

public enum TimerType { NO_TIMER, ACK_TIMER, NAK_TIMER, INACTIVITY_TIMER };
