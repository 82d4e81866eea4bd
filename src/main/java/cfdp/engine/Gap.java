package cfdp.engine;

/**
 * A copy of one gap of a transaction's file (TransStatus.getGaps): the missing bytes from begin up
 * to end (exclusive), and the next gap or null.
 */
public class Gap {
    /**
     * These are byte offsets in the file; a gap holds end - begin bytes, so 100-150 is 50 bytes.
     */
    public int begin;
    public int end;
    public Gap next;
}
