package cfdp.engine;

/**
 * The operation modes of a Timer object.
 */
enum TimerMode { TIMER_OFF, TIMER_RUNNING, TIMER_PAUSED };
