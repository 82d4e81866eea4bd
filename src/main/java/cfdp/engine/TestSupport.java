package cfdp.engine;

/**
 * What the test harness asks of the engine beyond the Manager interface.
 */
public class TestSupport {
    private final DefaultManager manager;

    public TestSupport(Manager manager) {
        // Works only with a DefaultManager; any other Manager throws ClassCastException here.
        this.manager = (DefaultManager) manager;
    }

    public boolean isATransBeingCanceled() {
        return manager.isATransBeingCanceled();
    }

    /**
     * The condition code of the last transaction that ended; NO_ERROR before any has.
     */
    public ConditionCode lastConditionCode() {
        return Machine.last_condition_code;
    }

    /**
     * The sequence number that the next put gets.
     */
    public void setTransSeqNum(int number) {
        // The int is taken as unsigned, so -1 sets 4294967295.
        Misc.state.next_trans_seq_num = Integer.toUnsignedLong(number);
    }
}
