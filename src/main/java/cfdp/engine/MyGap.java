package cfdp.engine;

import java.io.Serializable;

/**
 * One node of a NAK's gap list: the missing bytes from begin up to end (exclusive).
 */
class MyGap implements Serializable {
    int begin;
    /**
     * Example: begin 100 and end 200 is a gap of 100 bytes, 100 to 199.
     */
    int end;
    MyGap next;
}
