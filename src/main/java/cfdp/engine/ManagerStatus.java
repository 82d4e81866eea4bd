/*
 * Carries a summary of the engine for the caller: counts of live senders, receivers, frozen and
 * suspended machines, plus running totals of finished transactions, which Misc.Statistics.update
 * copies in. toString prints everything on two lines.
 */
package cfdp.engine;

/**
 * A summary of the engine: its live transactions and the totals of finished ones.
 */
public class ManagerStatus {
    public int how_many_senders;
    public int how_many_receivers;
    public int how_many_frozen;
    public int how_many_suspended;
    public boolean are_any_partners_frozen;
    public int total_files_sent;
    public int total_files_received;
    public int total_unsuccessful_senders;
    public int total_unsuccessful_receivers;

    @Override
    public String toString() {
        // The partners note is printed only when the flag is set.
        return String.format("Senders: %d; Receivers: %d; Frozen: %d; Suspended: %d%s\n"
                + "Files sent: %d (%d unsuccessful); files received: %d (%d unsuccessful)",
                how_many_senders, how_many_receivers, how_many_frozen, how_many_suspended,
                are_any_partners_frozen ? " (partners frozen)" : "",
                total_files_sent, total_unsuccessful_senders, total_files_received, total_unsuccessful_receivers);
    }
}
