package cfdp.engine;

import java.io.Serializable;

/**
 * Where a series of NAK PDUs has got to (NAK.makePDU).
 */
class SentGapsInfo implements Serializable {
    /**
     * Together with last_gap_ptr, this marks where the next NAK PDU of the series starts.
     */
    int next_gap_position;
    MyGap last_gap_ptr;
}
