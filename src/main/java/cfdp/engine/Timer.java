package cfdp.engine;

import java.io.Serializable;

/**
 * Timer can be used to implement a countdown timer. If the desired countdown time in
 * seconds (msecs) is T, then the timer is considered to have expired when the time
 * elapsed since starting the timer is >= T.
 * 
 * <p>
 * Timers are started in the TIMER_RUNNING state.  They can then be restarted,
 * paused, resumed, or cancelled.
 */
class Timer implements Serializable {

    // Timer clock
    static Clock clock = new Clock() {
        // Default Clock is the System Clock
        @Override
        public long now_ms() {
            return System.currentTimeMillis(); // System Clock
        }
    };

    // set the clock source to something other than the System Clock. Useful for testing.
    static void setClock (Clock newClock) {
        // With assertions disabled a null clock is still stored and later reads fail.
        assert(newClock != null);
        clock = newClock;
    }

    // Current time in ms, read from the clock source
    static long time_ms () {
        return clock.now_ms();
    }

    /**
     * Before the first start this field is null, so neither is_paused nor is_running is true.
     */
    TimerMode mode;
    private long desired_countdown_ms;
    private long start_time_ms;
    private long pause_time_ms;

    boolean is_paused() {
        return mode == TimerMode.TIMER_PAUSED;
    }

    boolean is_running() {
        return mode == TimerMode.TIMER_RUNNING;
    }

    void start(int seconds) {
        // The cast to long comes before the multiply so large second counts do not overflow int,
        // e.g. 3,000,000 s becomes 3,000,000,000 ms.
        start_ms(1000 * (long) seconds);
    }
    void start_ms(long ms) {
        desired_countdown_ms = ms;
        start_time_ms = Timer.time_ms();
        mode = TimerMode.TIMER_RUNNING;
    }

    void restart() {
        // Restarting reuses the last countdown but takes a new start time from the clock.
        start_ms(desired_countdown_ms);
    }

    void cancel () {
        mode = TimerMode.TIMER_OFF;
    }

    // Has the timer expired?
    boolean expired() {
        boolean has_timer_expired = false;

        if (mode == TimerMode.TIMER_RUNNING) {
            long current_time = Timer.time_ms();

            // If the clock reads earlier than the start, the timer is treated as not expired
            // rather than using a negative elapsed time.
            if (current_time >= start_time_ms) {
                long how_long_has_timer_been_running = current_time - start_time_ms;

                if (how_long_has_timer_been_running >= desired_countdown_ms) {
                    has_timer_expired = true;
                }
            }
        }
        return has_timer_expired;
    }

    // How much time is left in seconds
    int read() {
        // Integer division truncates, so 1999 ms left reads as 1 second.
        return (int) (read_ms()/1000);
    }

    // How much time is left in ms
    long read_ms() {
        long time_left;

        if (mode == TimerMode.TIMER_OFF) {
            time_left = 0;
        } else {

            long how_long_has_timer_been_running;

            if (mode == TimerMode.TIMER_PAUSED) {
                // While paused, elapsed time is frozen at the pause instant so the remaining time
                // does not shrink.
                how_long_has_timer_been_running = pause_time_ms - start_time_ms;
            } else {
                // timer is running
                long current_time = Timer.time_ms();
                how_long_has_timer_been_running = current_time - start_time_ms;
            }

            // An overdue timer reports 0 rather than a negative remainder.
            if (how_long_has_timer_been_running > desired_countdown_ms) {
                time_left = 0; // a little bit late
            } else {
                time_left = desired_countdown_ms - how_long_has_timer_been_running;
            }
        }

        return time_left;
    }

    void pause() {
        // Pausing only has an effect on a running timer, so a second pause keeps the first pause
        // time.
        if (mode == TimerMode.TIMER_RUNNING) {
            mode = TimerMode.TIMER_PAUSED;
            pause_time_ms = Timer.time_ms();
        }
    }

    // Can only resume a timer that has been paused.
    void resume() {
        if (mode == TimerMode.TIMER_PAUSED) {
            mode = TimerMode.TIMER_RUNNING;
            long current_time = Timer.time_ms();
            long how_long_did_timer_run = pause_time_ms - start_time_ms;
            // Shifting the start forward by the paused span keeps the elapsed time unchanged, e.g.
            // started at 1000, paused at 4000, resumed at 9000 gives a start of 6000 and still
            // 3000 ms elapsed.
            start_time_ms = current_time - how_long_did_timer_run;
        }
    }
}
