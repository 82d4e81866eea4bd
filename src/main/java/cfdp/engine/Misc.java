package cfdp.engine;

import java.io.Serializable;

/**
 * What Persist saves beside the machines: the next transaction sequence number, the manager
 * statistics and the client's MIB.
 */
class Misc implements Serializable {
    /**
     * Replaced as a whole by restore, so code must read Misc.state each time rather than keep an
     * older reference.
     */
    static Misc state = new Misc();

    /**
     * A fresh state hands out 1 first; the generator in Services increments it after each use.
     */
    long next_trans_seq_num = 1;
    final Statistics statistics = new Statistics();
    MIB mib;

    /**
     * Totals of finished transactions since the start (or the saved state).
     */
    static class Statistics implements Serializable {
        int total_files_sent;
        int total_files_received;
        int total_unsuccessful_senders;
        int total_unsuccessful_receivers;

        void update(ManagerStatus status) {
            status.total_files_sent = total_files_sent;
            status.total_files_received = total_files_received;
            status.total_unsuccessful_senders = total_unsuccessful_senders;
            status.total_unsuccessful_receivers = total_unsuccessful_receivers;
        }
    }

    static Statistics get_manager_statistics() {
        return state.statistics;
    }

    /**
     * Takes the saved state, and hands its MIB back to the client.
     */
    static void restore(Misc saved) {
        state = saved;
        // The saved MIB is used only when the client accepts it. Otherwise, or when none was
        // saved, the current MIB stays, and either way state.mib then names the MIB in use.
        if (saved.mib != null && DefaultManager.client.restore(saved.mib))
            DefaultManager.mib = saved.mib;
        state.mib = DefaultManager.mib;
    }

    /**
     * Two lowercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0aff"; an empty array
     * gives "".
     */
    static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }
}
