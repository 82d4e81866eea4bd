/*
 * Presents one machine's transaction through TransStatus by reading the machine's fields at each
 * call, so answers change as the machine runs and two calls can disagree. The timer answers
 * (attempts, seconds left, timer type) all come from runningTimer, which prefers the ACK timer to
 * the NAK timer. Gap answers are built from the machine's NAK gap list. The one write,
 * setMetadataFilePath, goes straight into the machine.
 */
package cfdp.engine;

import cfdp.engine.ampcs.PduLog;

import java.util.List;
import java.util.Map;

/**
 * The status of a transaction, read from its machine as it is now.
 */
class MachineTransStatus implements TransStatus {
    private final Machine m;

    MachineTransStatus(Machine m) {
        this.m = m;
    }

    /**
     * A timer counts while running or paused. When both qualify the ACK timer wins, and null means
     * neither is active.
     */
    private Timer runningTimer() {
        if (m.ack_timer.is_running() || m.ack_timer.is_paused())
            return m.ack_timer;
        if (m.nak_timer.is_running() || m.nak_timer.is_paused())
            return m.nak_timer;
        return null;
    }

    /**
     * Reports the attempt counter that belongs to whichever timer runningTimer chose, or 0 when no
     * timer is active.
     */
    @Override public int getAttempts() {
        Timer t = runningTimer();
        return t == null ? 0 : (t == m.ack_timer ? m.ack_attempts : m.nak_attempts);
    }
    /**
     * Receivers count bytes through the NAK record; senders report bytes_sent narrowed to int.
     */
    @Override public int getBytesTransferred() {
        return m.role.isReceiver() ? m.nak.how_many_bytes_received() : (int) m.bytes_sent;
    }
    @Override public ConditionCode getConditionCode() { return m.condition_code; }
    @Override public DeliveryCode getDeliveryCode() { return m.delivery_code; }
    @Override public int getFdLength() { return m.fd_length; }
    @Override public int getFdOffset() { return m.fd_offset; }
    /**
     * A receiver that has an EOF but no metadata yet takes the size from the EOF; every other case
     * reads the metadata's size.
     */
    @Override public int getFileSize() {
        return (m.role.isReceiver() && !m.md_received && m.eof != null) ? m.eof.fileSize : m.md.fileSize;
    }
    @Override public int getFileChecksumAsCalculated() { return m.file_checksum; }
    @Override public String getDestinationFile() { return m.md.dest_file_name; }
    @Override public FinalStatus getFinalStatus() { return m.final_status; }
    @Override public int getNaks() { return m.naks; }
    @Override public String getListOfGaps() { return m.nak.gaps_as_string(NAK.LONGEST_STRING); }
    @Override public ID getPartnerID() { return m.partner_id; }
    /**
     * FILLING_GAPS maps to 3, FINISHED to 4, and every other state to 1.
     */
    @Override public int getPhase() { return m.state == State.FILLING_GAPS ? 3 : (m.state == State.FINISHED ? 4 : 1); }
    @Override public int getReceivedFileSize() { return m.nak.end_of_scope; }
    @Override public Role getRole() { return m.role; }
    /**
     * Returns the chosen timer's reading, or 0 when no timer is running or paused.
     */
    @Override public int getSecsLeft() {
        Timer t = runningTimer();
        return t == null ? 0 : t.read();
    }
    @Override public String getSourceFile() { return m.md.source_file_name; }
    @Override public long getStartTime() { return m.start_time; }
    @Override public State getState() { return m.state; }
    @Override public String getTempFileName() { return m.temp_file_name; }
    @Override public TimerType getTimerType() {
        Timer t = runningTimer();
        return t == null ? TimerType.NO_TIMER : (t == m.ack_timer ? TimerType.ACK_TIMER : TimerType.NAK_TIMER);
    }
    @Override public TransID getTransID() { return m.transID; }
    @Override public boolean isAbandoned() { return m.final_status == FinalStatus.FINAL_STATUS_ABANDONED; }
    @Override public boolean isCancelled() { return m.cancelled; }
    @Override public boolean isExternalFileXfer() { return m.md.file_transfer; }
    @Override public boolean isFinished() { return m.state == State.FINISHED; }
    @Override public boolean isFrozen() { return m.frozen; }
    @Override public boolean isMdReceived() { return m.md_received; }
    @Override public boolean isTransSolelyForAckFin() { return m.solely_for_ack_fin; }
    @Override public boolean isSuspended() { return m.suspended; }
    /**
     * Copies the NAK gap list node by node into a new Gap chain in the same order, so callers
     * cannot alter the machine's list through it. For gaps [0,10) and [20,30) the result is two
     * linked Gaps; an empty list gives null.
     */
    @Override public Gap getGaps() {
        Gap head = null, last = null;
        for (MyGap p = m.nak.head; p != null; p = p.next) {
            Gap g = new Gap();
            g.begin = p.begin;
            g.end = p.end;
            if (last == null)
                head = g;
            else
                last.next = g;
            last = g;
        }
        return head;
    }
    /**
     * Returns the machine's own list object, so changes made through it reach the machine.
     */
    @Override public List<FilestoreResponse> getFilestoreResponses() { return m.filestore_responses; }
    @Override public List<MessageToUser> getMessages() { return m.md.messages_to_user; }
    @Override public TransID getOriginator() { return m.md.origTransID; }
    @Override public long getFinishTime() { return m.finish_time; }
    @Override public long getDeliveryFileGenerationTime() { return m.delivery_file_generation_time; }
    @Override public boolean isInactivityTimerExpired() { return m.inactivity_expired; }
    @Override public boolean isFileSizeInvalid() { return m.file_size_invalid; }
    @Override public boolean isChecksumFailed() { return m.checksum_failed; }
    /**
     * Null until an EOF has been stored on the machine.
     */
    @Override public Integer getFileChecksumInEof() { return m.eof == null ? null : m.eof.file_checksum; }
    @Override public String getEffectiveDestinationPath() { return m.effective_destination_path; }
    /**
     * Comes from the engine core, not from the machine.
     */
    @Override public ID getLocalEntityID() { return DefaultManager.Core.get_my_id(); }
    @Override public Map<String, PduLog> getPduLog() { return m.pdu_log; }
    @Override public Map<String, EPduCheckResult> getPdusWithErrors() { return m.pdus_with_error; }
    @Override public String getAmpcsOutputDirectory() { return m.ampcs_output_directory; }
    @Override public long getSessionId() { return m.sessionId; }
    @Override public String getSessionName() { return m.session_name; }
    @Override public String getFswDictionaryDir() { return m.fsw_dictionary_dir; }
    @Override public String getFswVersion() { return m.fsw_version; }
    @Override public String getVenueType() { return m.venue_type; }
    @Override public String getTestbedName() { return m.testbed_name; }
    @Override public String getUser() { return m.user; }
    @Override public String getHost() { return m.host; }
    @Override public int getScid() { return m.scid; }
    @Override public int getApid() { return m.apid; }
    @Override public String getProductType() { return m.product_type; }
    @Override public int getVcid() { return m.vcid; }
    @Override public int getSequenceId() { return m.sequence_id; }
    @Override public int getSequenceVersion() { return m.sequence_version; }
    @Override public int getCommandNumber() { return m.command_number; }
    @Override public Long getUserSuppliedSessionKey() { return m.user_supplied_session_key; }
    @Override public String getMetadataFilePath() { return m.metadata_file_path; }
    /**
     * Writes straight into the machine, so every status view of it sees the new path.
     */
    @Override public void setMetadataFilePath(String metadataFilePath) { m.metadata_file_path = metadataFilePath; }

    /**
     * Frozen, suspended and cancelled appear only when set, each as "; name".
     */
    @Override
    public String toString() {
        return String.format("%s %s %s: %s; %s; %d of %d bytes; condition %s; gaps %s%s%s%s",
                getTransID(), getRole(), getState(), md(), getFinalStatus(), getBytesTransferred(), getFileSize(),
                getConditionCode(), getListOfGaps(), isFrozen() ? "; frozen" : "", isSuspended() ? "; suspended" : "",
                isCancelled() ? "; cancelled" : "");
    }

    /**
     * Shows source -> destination only for file transfers; anything else prints "no file".
     */
    private String md() {
        return m.md.file_transfer ? m.md.source_file_name + " -> " + m.md.dest_file_name : "no file";
    }
}
