/*
 * Drives one transaction from allocation to finish, whether it sends or receives, in class 1 or
 * class 2. initialize sets the role and the header template from a put request or from the first
 * incoming header. givePDU_to_trans decodes incoming PDUs into events for state_table,
 * giveRequest_to_one_trans applies user requests, and cycle_high_priority runs the timers and then
 * flush. Directive PDUs wait in pending until flush can send them, while file data PDUs go
 * straight out from throttle. When end_when_sent is set, finish is deferred until pending has
 * drained, and finish then releases the file, writes the metadata and history, and removes the
 * machine from DefaultManager.
 */
package cfdp.engine;

import cfdp.engine.ampcs.EFileOperationDestinationType;
import cfdp.engine.ampcs.FileUtil;
import cfdp.engine.ampcs.FinishedTransactionsHistoryUtil;
import cfdp.engine.ampcs.IStatManager;
import cfdp.engine.ampcs.MetadataFileUtil;
import cfdp.engine.ampcs.PduLog;
import cfdp.engine.ampcs.RequestResult;
import cfdp.engine.ampcs.StatUtil;
import cfdp.engine.ampcs.TransIdUtil;
import cfdp.engine.ampcs.TransactionSequenceNumbersGenerationUtil;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import cfdp.engine.DefaultManager.Core;

/**
 * One transaction: a sender or a receiver, class 1 or class 2. Serializable, so that Persist can
 * save it whole; the open file and the context are put back by Persist and postRestore.
 */
class Machine implements Serializable {
    /**
     * Static and shared by every machine; finish overwrites it with the condition of whichever
     * transaction ended last.
     */
    static ConditionCode last_condition_code = ConditionCode.NO_ERROR;

    /**
     * Transient, so it is not saved; postRestore puts it back.
     */
    transient Context context;
    Role role = Role.ROLE_UNDEFINED;
    State state;
    TransID transID;
    ID partner_id;
    /**
     * Template for every outgoing PDU of this transaction; initialize fills its mode, CRC flag,
     * transID and destination.
     */
    HDR hdr;
    MD md = new MD();
    /**
     * On a sender it holds the gaps the partner asked for. On a receiver it holds the gaps still
     * missing, plus end_of_scope, the highest byte seen.
     */
    NAK nak;
    EOF eof;
    FIN fin;
    /**
     * Number of file data gaps left in nak, refreshed after every change to the sender's list.
     */
    int how_many_naks;
    /**
     * Counts NAKs received on a sender and NAK PDUs queued on a receiver.
     */
    int naks;
    boolean frozen;
    boolean suspended;
    boolean cancelled;
    boolean uplink_held;
    /**
     * Set for a sender stub built from a PDU heading toward the sender of an unknown transaction.
     * Cancelling such a stub ends it at once, and finish leaves it out of the history.
     */
    boolean solely_for_ack_fin;
    boolean md_received;
    boolean inactivity_expired;
    boolean file_size_invalid;
    boolean checksum_failed;
    Timer inactivity_timer = new Timer();
    Timer ack_timer = new Timer();
    Timer nak_timer = new Timer();
    int ack_attempts;
    int nak_attempts;
    /**
     * Transient; preSave clears it, so a restored machine has no open file until one is reopened.
     */
    transient File fp;
    String temp_file_name;
    /**
     * On a receiver, true while a temp file exists that finish must keep or remove. deliver sets
     * it back to true when delivery fails, so that finish handles the leftover file.
     */
    boolean is_there_an_open_file;
    /**
     * DATA_COMPLETE once deliver has succeeded; this keeps check_completion from delivering twice
     * and lets late file data be ignored.
     */
    DeliveryCode delivery_code;
    ConditionCode condition_code = ConditionCode.NO_ERROR;
    FinalStatus final_status = FinalStatus.FINAL_STATUS_UNKNOWN;
    /**
     * When not null, flush calls finish with this status once pending is empty. throttle and
     * cancel also treat it as a sign that the end has already been decided.
     */
    FinalStatus end_when_sent;
    /**
     * Counts only new data sent; retransmitted gaps do not add to it.
     */
    long bytes_sent;
    /**
     * The sender updates it as new data goes out; the receiver computes it from the whole temp
     * file in deliver.
     */
    int file_checksum;
    /**
     * Offset and length of the last file data PDU sent or received.
     */
    int fd_offset;
    int fd_length;
    List<FilestoreResponse> filestore_responses = new ArrayList<>();
    long start_time;
    long finish_time = -1;
    long delivery_file_generation_time = -1;
    String effective_destination_path;
    String metadata_file_path;
    /**
     * Keyed by the IDs record builds; insertion order follows the order in which PDUs were logged.
     */
    Map<String, PduLog> pdu_log = new LinkedHashMap<>();
    Map<String, EPduCheckResult> pdus_with_error = new LinkedHashMap<>();
    /**
     * Encoded directive PDUs waiting for flush, oldest first.
     */
    LinkedList<byte[]> pending = new LinkedList<>();

    /**
     * Session context that each givePDU_to_trans call overwrites; -1 and null are the values
     * before any PDU has arrived.
     */
    String ampcs_output_directory;
    long sessionId = -1;
    String session_name;
    String fsw_dictionary_dir;
    String fsw_version;
    String venue_type;
    String testbed_name;
    String user;
    String host;
    int scid = -1;
    int apid = -1;
    String product_type;
    int vcid = -1;
    int sequence_id = -1;
    int sequence_version = -1;
    int command_number = -1;
    Long user_supplied_session_key;

    Machine(Context context) {
        this.context = context;
    }

    private static MIB mib() {
        return DefaultManager.mib;
    }

    private static IStatManager stats() {
        return StatUtil.INSTANCE.getStatManager();
    }

    /**
     * Any role that is not a receiver counts as a sender, ROLE_UNDEFINED included.
     */
    private boolean is_sender() {
        return !role.isReceiver();
    }

    private boolean is_class_1() {
        return role == Constants.S_1 || role == Constants.R_1;
    }

    /**
     * The MIB decides separately for class 1 and class 2 whether timers run; every timer start
     * below is gated on this.
     */
    private boolean timers_running() {
        return is_class_1() ? mib().class1TimersRunning() : mib().class2TimersRunning();
    }

    private void indication(IndicationType type, RequestResult resultRef) {
        Core.indication(type, this, resultRef);
    }

    /**
     * A sender from a put request, or a receiver (or a sender that only answers a FIN) from the
     * header of the first PDU of an unknown transaction.
     */
    void initialize(Request request, HDR in_hdr) {
        start_time = Timer.time_ms();
        hdr = new HDR();
        // Put request path: this side is the sender, and class 2 is chosen when an acknowledgement
        // is required.
        if (request != null) {
            PutInfo put = request.put;
            role = put.ack_required ? Constants.S_2 : Constants.S_1;
            long number = TransactionSequenceNumbersGenerationUtil.INSTANCE.getNextSequenceNumber();
            transID = TransID.create(Core.get_my_id(), number, Core.mibTransSeqNumLength());
            // Written back so that the caller of the put request learns the new transaction's ID.
            request.transID = transID;
            partner_id = put.dest_id;
            hdr.dest_id = partner_id;
            nak = new NAK(SenderOrReceiver.I_AM_A_SENDER);
            md.file_transfer = put.file_transfer;
            md.source_file_name = put.source_file_name;
            md.dest_file_name = put.dest_file_name;
            md.source_lv = put.source_lv;
            md.dest_lv = put.dest_lv;
            // A copy, so that the put request's list and the MD's list are separate objects.
            md.filestore_requests = new ArrayList<>(put.filestore_requests);
            md.setMessages(put.messages_to_user);
            user_supplied_session_key = put.user_provided_session_key;
            state = State.SENDING_FILE_DATA;
        } else if (in_hdr.direction == PDUDirection.TOWARD_RECEIVER) {
            transID = in_hdr.transID;
            role = (in_hdr.mode == PDUMode.ACK_MODE) ? Constants.R_2 : Constants.R_1;
            partner_id = transID.getSource();
            // Replies keep the transaction source from transID and the incoming destination, and
            // only the direction flips.
            hdr.direction = PDUDirection.TOWARD_SENDER;
            hdr.dest_id = in_hdr.dest_id;
            nak = new NAK(SenderOrReceiver.I_AM_A_RECEIVER);
            temp_file_name = Core.temp_file_name_callback();
            // With no temp name, or when opening fails, fp stays null, and received_fd then raises
            // a filestore fault.
            fp = (temp_file_name == null) ? null : Core.open_callback(temp_file_name, "rw");
            is_there_an_open_file = (fp != null);
            state = State.RECEIVING_FILE_DATA;
        } else {
            transID = in_hdr.transID;
            role = Constants.S_2;
            solely_for_ack_fin = true;
            partner_id = in_hdr.dest_id;
            hdr.dest_id = partner_id;
            nak = new NAK(SenderOrReceiver.I_AM_A_SENDER);
            state = State.WAITING_FOR_FIN;
        }
        hdr.mode = is_class_1() ? PDUMode.UNACK_MODE : PDUMode.ACK_MODE;
        hdr.applyCRC = mib().applyCRC(partner_id);
        hdr.transID = transID;
        // Only the inactivity timer starts here; the ACK and NAK timers start when EOF, FIN or
        // NAKs are sent.
        if (timers_running())
            inactivity_timer.start(mib().inactivityTimeout(partner_id));
        if (is_sender())
            stats().newUplinkTransaction(transID, partner_id, !is_class_1(), start_time);
        else
            stats().newDownlinkTransaction(transID, partner_id, !is_class_1());
        indication(IndicationType.IND_MACHINE_ALLOCATED, null);
    }

    void state_table(Event event, PDU_AS_STRUCT p, Request request) {
        // Once finished, every event is dropped.
        if (state == State.FINISHED)
            return;
        switch (event) {
            case RECEIVED_PUT_REQUEST: start(request); break;
            case THROTTLE_OUTGOING_FILE_DATA_PDU: throttle(); break;
            case RECEIVED_MD_PDU: received_md(p.md); break;
            case RECEIVED_FD_PDU: received_fd(p.fd); break;
            case RECEIVED_EOF_PDU: received_eof(p.eof); break;
            case RECEIVED_ACK_EOF_PDU: received_ack_eof(); break;
            case RECEIVED_NAK_PDU: received_nak(p.nak); break;
            case RECEIVED_FIN_PDU: received_fin(p.fin); break;
            case RECEIVED_ACK_FIN_PDU: received_ack_fin(); break;
        }
    }

    void givePDU_to_trans(PDU pdu, String ampcsOutputDirectory, String sclk, String scet, String lst, String ert,
                          int sourcePacketSeqCount, long sessionId, String sessionName, String fswDictionaryDir,
                          String fswVersion, String venueType, String testbedName, String user, String host, int scid,
                          int apid, String productType, int vcid, int sequenceId, int sequenceVersion,
                          int commandNumber, int relayScid, boolean is_new) {
        this.ampcs_output_directory = ampcsOutputDirectory;
        this.sessionId = sessionId;
        this.session_name = sessionName;
        this.fsw_dictionary_dir = fswDictionaryDir;
        this.fsw_version = fswVersion;
        this.venue_type = venueType;
        this.testbed_name = testbedName;
        this.user = user;
        this.host = host;
        this.scid = scid;
        this.apid = apid;
        this.product_type = productType;
        this.vcid = vcid;
        this.sequence_id = sequenceId;
        this.sequence_version = sequenceVersion;
        this.command_number = commandNumber;

        // The log starts empty and is filled while the PDU is decoded.
        PduLog log = new PduLog(new ArrayList<>(), sclk, scet, lst, ert, sourcePacketSeqCount, true, apid, -1,
                relayScid, vcid, productType, scid, transID.getNumber());
        PDU_AS_STRUCT p = new PDU_AS_STRUCT();
        pdu_c.pdu__convert_pdu_to_struct(pdu, p, log);
        // The PDU is logged before it is dispatched, so even PDUs that are ignored below appear in
        // pdu_log.
        record(log, true);
        if (!p.is_this_a_file_data_pdu && Logger.ofInterest(Subject.FILE_DIRECTIVE_IN_OR_OUT))
            Logger.log_i("Machine: received %s\n", p);

        Event event;
        if (p.is_this_a_file_data_pdu)
            event = Event.RECEIVED_FD_PDU;
        else if (p.dir_code == FileDirCode.MD_PDU)
            event = Event.RECEIVED_MD_PDU;
        else if (p.dir_code == FileDirCode.EOF_PDU)
            event = Event.RECEIVED_EOF_PDU;
        else if (p.dir_code == FileDirCode.NAK_PDU)
            event = Event.RECEIVED_NAK_PDU;
        else if (p.dir_code == FileDirCode.FIN_PDU)
            event = Event.RECEIVED_FIN_PDU;
        else if (p.dir_code == FileDirCode.ACK_PDU && p.ack.directive_code == FileDirCode.EOF_PDU)
            event = Event.RECEIVED_ACK_EOF_PDU;
        else if (p.dir_code == FileDirCode.ACK_PDU && p.ack.directive_code == FileDirCode.FIN_PDU)
            event = Event.RECEIVED_ACK_FIN_PDU;
        else {
            Logger.log_d("Machine %s: ignoring %s\n", transID, p);
            return;
        }
        state_table(event, p, null);
    }

    /**
     * Records a PDU in the PDU log and hands it to the user.
     */
    private void record(PduLog log, boolean incoming) {
        // The ID is the source entity and the transaction number, both unsigned, plus the
        // nine-digit count of earlier log entries. For example, source 5, number 42 and two
        // earlier entries give "5-42-000000002".
        String pduId = Long.toUnsignedString(TransIdUtil.INSTANCE.convertEntity(transID.getSource())) + '-'
                + Long.toUnsignedString(transID.getNumber()) + '-' + String.format("%09d", pdu_log.size());
        pdu_log.put(pduId, log);
        Core.pdu(new MachineTransStatus(this), incoming, pduId, log, sessionId, host);
    }

    /**
     * Queues a directive PDU; flush sends it when the link and the uplink allow.
     */
    private void out(PDU pdu, List<String> entries, Object what) {
        // The PDU is logged when it is queued, not when flush actually sends it.
        record(new PduLog(entries, false), false);
        if (Logger.ofInterest(Subject.FILE_DIRECTIVE_IN_OR_OUT))
            Logger.log_i("Machine: sending (%s) %s\n", transID, what);
        pending.add(pdu.content);
    }

    private boolean uplink_allowed() {
        return !uplink_held && mib().uplinkOn(partner_id);
    }

    private void flush() {
        // Sending stops at the first PDU the uplink or the output refuses, and the rest stays
        // queued in order for the next cycle.
        while (!pending.isEmpty() && uplink_allowed()
                && Core.pdu_output_ready(PDUType.FILE_DIR_PDU, transID, partner_id)) {
            PDU pdu = new PDU();
            pdu.content = pending.removeFirst();
            Core.pdu_output_send(transID, partner_id, pdu);
            // Tells the statistics whether any PDU, of any type, is still waiting after this one.
            boolean more = !pending.isEmpty();
            switch (pdu_c.pdu__file_dir_code(pdu)) {
                case MD_PDU:
                    stats().sentMetadataPdu(transID, pdu.getLength());
                    stats().setMetadataPduQueued(transID, more);
                    break;
                case EOF_PDU:
                    stats().sentEofPdu(transID, pdu.getLength());
                    stats().setEofPduQueued(transID, more);
                    break;
                case FIN_PDU:
                    stats().sentFinishedPdu(transID, pdu.getLength());
                    stats().setFinishedPduQueued(transID, more);
                    break;
                case ACK_PDU:
                    stats().sentAckPdu(transID, pdu.getLength());
                    stats().setAckPduQueued(transID, more);
                    break;
                case NAK_PDU:
                    stats().sentNakPdu(transID, pdu.getLength());
                    stats().setNakPduQueued(transID, more);
                    break;
                default: break;
            }
        }
        // Deferring finish here makes sure the final EOF, FIN or ACK leaves before the machine is
        // removed.
        if (pending.isEmpty() && end_when_sent != null)
            finish(end_when_sent);
    }

    // ------------------------------------------------------------------ sender

    private void start(Request request) {
        indication(IndicationType.IND_TRANSACTION, request == null ? null : request.resultRef);
        // Only a file transfer opens the source; the open file stays in fp for throttle to read
        // from.
        if (md.file_transfer) {
            fp = Core.open_callback(FileUtil.INSTANCE.getEffectiveSourceFilename(md.source_file_name), "r");
            if (fp == null) {
                Logger.log_e("Machine %s: unable to open source file '%s'\n", transID, md.source_file_name);
                fault(ConditionCode.FILESTORE_REJECTION);
                return;
            }
            is_there_an_open_file = true;
            // The size is cast to int, the width the MD's fileSize field holds.
            md.fileSize = (int) fp.size();
            stats().determinedFileSize(transID, md.fileSize);
        }
        List<String> entries = new ArrayList<>();
        out(md.makePDU(hdr, entries), entries, md);
        stats().setMetadataPduQueued(transID, true);
        indication(IndicationType.IND_METADATA_SENT, null);
        // With a size of zero, throttle has no data to send, so the EOF is queued straight after
        // the MD.
        if (md.fileSize == 0)
            send_eof(ConditionCode.NO_ERROR);
    }

    /**
     * Sends one file data PDU: NAKed data first, then new data; the EOF follows the last byte.
     */
    private void throttle() {
        // Data waits while any directive is still queued, so the MD and any retransmitted MD
        // always go out before the file data.
        if (!is_sender() || fp == null || frozen || suspended || cancelled || end_when_sent != null
                || !pending.isEmpty() || !uplink_allowed())
            return;
        // Gaps the partner NAKed are served before any new data.
        MyGap gap = nak.head;
        long offset;
        int length = mib().outgoingFileChunkSize(partner_id);
        if (gap != null) {
            offset = gap.begin;
            // For example, with a chunk size of 1000 and a gap from 4000 to 4300, 300 bytes are
            // sent from 4000.
            length = Math.min(length, gap.end - gap.begin);
        } else if (bytes_sent < md.fileSize) {
            offset = bytes_sent;
            length = (int) Math.min(length, md.fileSize - bytes_sent);
        } else
            return;
        // Readiness is checked only once there is something to send.
        if (!Core.pdu_output_ready(PDUType.FILE_DATA_PDU, transID, partner_id))
            return;

        ByteBuffer bb = ByteBuffer.allocate(length);
        fp.seek(offset);
        // Reads repeat until the buffer is full or read returns nothing more. A short read leaves
        // space remaining and faults.
        while (bb.hasRemaining() && fp.read(bb) > 0)
            ;
        if (bb.hasRemaining()) {
            Logger.log_e("Machine %s: unable to read '%s' at %d\n", transID, md.source_file_name, offset);
            fault(ConditionCode.FILESTORE_REJECTION);
            return;
        }
        FD fd = new FD();
        fd.offset = (int) offset;
        fd.buffer = bb.array();
        fd.buffer_length = length;
        List<String> entries = new ArrayList<>();
        PDU pdu = fd.makePDU(hdr, entries);
        // File data PDUs skip pending and go straight to the output.
        record(new PduLog(entries, false), false);
        Core.pdu_output_send(transID, partner_id, pdu);
        stats().sentFileDataPdu(transID, fd.offset, pdu.getLength());
        fd_offset = fd.offset;
        fd_length = length;
        if (mib().issueFileSegmentSent())
            indication(IndicationType.IND_FILE_SEGMENT_SENT, null);

        // The gap shrinks from the front; a gap from 4000 to 6500 with 1000-byte chunks becomes
        // 5000 to 6500, and it is dropped once begin reaches end.
        if (gap != null) {
            gap.begin += length;
            if (gap.begin >= gap.end)
                nak.head = gap.next;
            how_many_naks = nak.how_many_filedata_gaps();
        } else {
            // Only new data feeds the checksum, so retransmissions are not counted twice.
            file_checksum = context.getChecksumAlgorithm().update(file_checksum, offset, fd.buffer, length);
            bytes_sent += length;
            // The EOF is queued as soon as the last new byte goes out, even if gaps are still
            // waiting to be resent.
            if (bytes_sent == md.fileSize)
                send_eof(ConditionCode.NO_ERROR);
        }
    }

    private void send_eof(ConditionCode code) {
        eof = new EOF();
        eof.condition_code = code;
        eof.file_checksum = file_checksum;
        // A cancelling EOF reports only the bytes actually sent so far as the size.
        eof.fileSize = (code == ConditionCode.NO_ERROR) ? md.fileSize : (int) bytes_sent;
        List<String> entries = new ArrayList<>();
        out(eof.makePDU(hdr, entries), entries, eof);
        stats().setEofPduQueued(transID, true);
        if (mib().issueEofSent())
            indication(IndicationType.IND_EOF_SENT, null);
        // Class 1 ends once the EOF has flushed; class 2 waits for the ACK, with the timer
        // resending the EOF.
        if (is_class_1())
            end_when_sent = (code == ConditionCode.NO_ERROR) ? FinalStatus.FINAL_STATUS_SUCCESSFUL
                    : FinalStatus.FINAL_STATUS_CANCELLED;
        else {
            state = State.WAITING_FOR_ACK_EOF;
            start_ack_timer();
        }
    }

    private void start_ack_timer() {
        // The first send counts as attempt 1; cycle_high_priority counts up from here against the
        // MIB's ACK limit.
        ack_attempts = 1;
        if (timers_running()) {
            ack_timer.start(mib().ackTimeout(partner_id));
            stats().setTimerState(transID, true);
        }
    }

    private void received_ack_eof() {
        if (state != State.WAITING_FOR_ACK_EOF)
            return;
        ack_timer.cancel();
        // A cancelled sender ends when its cancelling EOF is acknowledged; otherwise it goes on to
        // wait for the FIN.
        if (cancelled)
            finish(FinalStatus.FINAL_STATUS_CANCELLED);
        else
            state = State.WAITING_FOR_FIN;
    }

    /**
     * Queues the segments a NAK asks for (0-0 is the MD); they go out before any new data.
     */
    private void received_nak(NAK in) {
        // After a cancel, NAKs no longer trigger any retransmission.
        if (cancelled)
            return;
        naks++;
        if (in.is_metadata_missing) {
            List<String> entries = new ArrayList<>();
            out(md.makePDU(hdr, entries), entries, md);
        }
        // Finds the tail, so the new gaps queue after those still waiting.
        MyGap last = nak.head;
        while (last != null && last.next != null)
            last = last.next;
        for (MyGap g = in.head; g != null; g = g.next) {
            // Gaps that are empty or reach past the file size are skipped whole; with a size of
            // 1000, a gap from 900 to 1200 is dropped.
            if (g.begin >= g.end || g.end > md.fileSize)
                continue;
            MyGap copy = new MyGap();
            copy.begin = g.begin;
            copy.end = g.end;
            if (last == null)
                nak.head = copy;
            else
                last.next = copy;
            last = copy;
        }
        how_many_naks = nak.how_many_filedata_gaps();
        if (state != State.WAITING_FOR_ACK_EOF)
            state = State.FILLING_GAPS;
    }

    private void received_fin(FIN in) {
        // The ACK goes out for every FIN, including duplicates, in case an earlier ACK was lost.
        List<String> entries = new ArrayList<>();
        ACK ack = new ACK();
        ack.directive_code = FileDirCode.FIN_PDU;
        ack.directive_subtype_code = 1;
        ack.condition_code = in.condition_code;
        ack.status_code = StatusCode.TERMINATED;
        out(ack.makePDU(hdr, entries), entries, ack);
        // A repeated FIN after the end has been decided is only acknowledged again.
        if (end_when_sent != null)
            return;
        ack_timer.cancel();
        fin = in;
        condition_code = in.condition_code;
        delivery_code = in.delivery_code;
        filestore_responses = in.responses;
        // A FIN with any condition other than NO_ERROR ends the sender as cancelled.
        if (in.condition_code != ConditionCode.NO_ERROR)
            cancelled = true;
        end_when_sent = cancelled ? FinalStatus.FINAL_STATUS_CANCELLED : FinalStatus.FINAL_STATUS_SUCCESSFUL;
    }

    // ------------------------------------------------------------------ receiver

    private void received_md(MD in) {
        // Only the first MD is taken; later copies do not replace it.
        if (!md_received) {
            md = in;
            md_received = true;
            nak.metadata_sent_or_received();
            stats().determinedFileSize(transID, Integer.toUnsignedLong(md.fileSize));
            indication(IndicationType.IND_METADATA_RECV, null);
        }
        // The MD may have been the last piece missing after the EOF arrived.
        if (eof != null)
            check_completion();
    }

    private void received_fd(FD in) {
        fd_offset = in.offset;
        fd_length = in.buffer_length;
        // Without a temp file, data is a fault, except after delivery, when late duplicates are
        // ignored.
        if (fp == null) {
            if (delivery_code != DeliveryCode.DATA_COMPLETE)
                fault(ConditionCode.FILESTORE_REJECTION);
            return;
        }
        // The offset is read as unsigned so that large offsets compare correctly with the EOF
        // size.
        long end = Integer.toUnsignedLong(in.offset) + in.buffer_length;
        if (eof != null && end > Integer.toUnsignedLong(eof.fileSize)) {
            file_size_invalid = true;
            fault(ConditionCode.FILE_SIZE_ERROR);
            return;
        }
        try {
            ByteBuffer bb = ByteBuffer.wrap(in.buffer, 0, in.buffer_length);
            fp.seek(in.offset);
            // write may take only part of the buffer, so it repeats until the buffer is drained.
            while (bb.hasRemaining())
                fp.write(bb);
        } catch (IOException e) {
            Logger.log_e("Machine %s: unable to write %s: %s\n", transID, temp_file_name, e);
            fault(ConditionCode.FILESTORE_REJECTION);
            return;
        }
        // end has already been checked against the EOF size when an EOF is known, and is cast to
        // int for the gap list.
        mark_received(in.offset, (int) end);
        stats().downlinkedFileData(transID, in.buffer_length);
        if (mib().issueFileSegmentRecv())
            indication(IndicationType.IND_FILE_SEGMENT_RECV, null);
        if (eof != null)
            check_completion();
    }

    /**
     * Takes the bytes from begin up to end out of the gap list, adding a gap for any bytes skipped
     * past the end of what was received before.
     */
    private void mark_received(int begin, int end) {
        // Rebuilds the list, keeping each gap's part before begin and its part after end, and then
        // adds any hole from end_of_scope up to begin. For example, gaps {100-200} with scope 300
        // and data 150-180 give {100-150, 180-200}; data 400-450 then adds {300-400} and sets the
        // scope to 450.
        MyGap head = null, tail = null;
        for (MyGap g = nak.head; ; g = g.next) {
            int[][] parts;
            if (g != null)
                parts = new int[][] { { g.begin, Math.min(g.end, begin) }, { Math.max(g.begin, end), g.end } };
            else
                parts = new int[][] { { nak.end_of_scope, begin } };
            for (int[] r : parts) {
                if (r[0] < r[1]) {
                    MyGap n = new MyGap();
                    n.begin = r[0];
                    n.end = r[1];
                    if (tail == null)
                        head = n;
                    else
                        tail.next = n;
                    tail = n;
                }
            }
            // The pass with g == null is the extra step that handles the hole past end_of_scope.
            if (g == null)
                break;
        }
        nak.head = head;
        nak.end_of_scope = Math.max(nak.end_of_scope, end);
    }

    private void received_eof(EOF in) {
        // An EOF carrying an error cancels the receiver; class 2 acknowledges it, and the machine
        // ends once that ACK has flushed.
        if (in.condition_code != ConditionCode.NO_ERROR) {
            condition_code = in.condition_code;
            cancelled = true;
            if (role == Constants.R_2)
                send_ack_eof(in);
            end_when_sent = FinalStatus.FINAL_STATUS_CANCELLED;
            return;
        }
        // Every EOF is acknowledged, duplicates included, but only the first one is processed.
        if (role == Constants.R_2)
            send_ack_eof(in);
        if (eof != null)
            return;
        eof = in;
        if (mib().issueEofRecv())
            indication(IndicationType.IND_EOF_RECV, null);
        // Data already received beyond the declared size is a file size error.
        if (nak.end_of_scope > in.fileSize) {
            file_size_invalid = true;
            fault(ConditionCode.FILE_SIZE_ERROR);
            return;
        }
        // An empty range at the file size extends the gap list up to that size, so the bytes never
        // received become gaps.
        mark_received(in.fileSize, in.fileSize);
        if (check_completion())
            return;
        // Class 1 cannot ask for the gaps, so it ends with SUCCESSFUL; finish then treats the temp
        // file that is still open as incomplete.
        if (is_class_1()) {
            end_when_sent = FinalStatus.FINAL_STATUS_SUCCESSFUL;
        } else {
            // Class 2 sends its first NAKs at once, and the NAK timer repeats them.
            state = State.FILLING_GAPS;
            nak_attempts = 1;
            send_naks();
            if (timers_running())
                nak_timer.start(mib().nakTimeout(partner_id));
        }
    }

    private void send_ack_eof(EOF in) {
        List<String> entries = new ArrayList<>();
        ACK ack = new ACK();
        ack.directive_code = FileDirCode.EOF_PDU;
        ack.condition_code = in.condition_code;
        ack.status_code = StatusCode.ACTIVE;
        out(ack.makePDU(hdr, entries), entries, ack);
        stats().setAckPduQueued(transID, true);
    }

    /**
     * One NAK for all gaps, or a series of them when there are more than the MIB allows in one.
     */
    private void send_naks() {
        // SentGapsInfo carries the position to resume from between PDUs; the loop ends when
        // next_gap_position comes back as 0.
        SentGapsInfo info = new SentGapsInfo();
        do {
            List<String> entries = new ArrayList<>();
            out(nak.makePDU(hdr, info, entries), entries, nak);
            naks++;
        } while (info.next_gap_position != 0);
        stats().setNakPduQueued(transID, true);
    }

    /**
     * Delivers the file once it is complete: the MD is in and no gap is left up to the EOF's size.
     */
    private boolean check_completion() {
        // Completion needs the MD, the EOF and an empty gap list. The DATA_COMPLETE check stops a
        // second delivery.
        if (!md_received || eof == null || !nak.is_list_empty() || delivery_code == DeliveryCode.DATA_COMPLETE)
            return false;
        nak_timer.cancel();
        deliver();
        return true;
    }

    private void deliver() {
        if (fp != null)
            fp.close();
        fp = null;
        is_there_an_open_file = false;
        String dest = null;
        if (md.file_transfer) {
            // The checksum is taken over the whole temp file, not over the PDUs as they arrived.
            file_checksum = checksum(temp_file_name);
            if (file_checksum != eof.file_checksum) {
                checksum_failed = true;
                Logger.log_w("Machine %s: file checksum 0x%08x differs from the EOF's 0x%08x\n", transID,
                        file_checksum, eof.file_checksum);
                // With validation turned off, a mismatch is only logged and flagged, and delivery
                // goes on.
                if (context.getChecksumValidationEnabled()) {
                    // Marks the temp file as present again so that finish keeps or removes it.
                    is_there_an_open_file = true;
                    fault(ConditionCode.FILE_CHECKSUM_FAILURE);
                    return;
                }
            }
            try {
                dest = FileUtil.INSTANCE.getEffectiveDestinationFilename(md.dest_file_name,
                        EFileOperationDestinationType.FINISHED);
            } catch (IOException e) {
                Logger.log_e("Machine %s: %s\n", transID, e);
            }
            // An unresolved name or a failed rename leaves the data in the temp file and faults.
            if (dest == null || !Core.rename_callback(temp_file_name, dest)) {
                is_there_an_open_file = true;
                fault(ConditionCode.FILESTORE_REJECTION);
                return;
            }
            effective_destination_path = dest;
        } else if (temp_file_name != null)
            Core.remove_callback(temp_file_name);
        delivery_code = DeliveryCode.DATA_COMPLETE;
        // Filestore requests run only after the data is in place; handlers that return null add no
        // response.
        for (FilestoreRequest fsr : md.filestore_requests) {
            FilestoreResponse response = context.getRequestHandler().handle(fsr);
            if (response != null)
                filestore_responses.add(response);
        }
        if (dest != null) {
            delivery_file_generation_time = Timer.time_ms();
            MetadataFileUtil.INSTANCE.generateInitialDownlinkFileMetadataFile(dest, new MachineTransStatus(this));
            indication(IndicationType.IND_FILE_DOWNLINKED, null);
        }
        // Class 1 ends once the queue has drained; class 2 reports with a FIN and waits for its
        // ACK.
        if (is_class_1()) {
            end_when_sent = FinalStatus.FINAL_STATUS_SUCCESSFUL;
        } else
            send_fin(ConditionCode.NO_ERROR);
    }

    private int checksum(String name) {
        File f = Core.open_callback(name, "r");
        int sum = 0;
        // A file that cannot be opened gives a sum of 0.
        if (f == null)
            return sum;
        ByteBuffer bb = ByteBuffer.allocate(65536);
        long offset = 0;
        int n;
        // The file is read in 64 KiB chunks, and each chunk's offset is passed so the algorithm
        // can place its bytes.
        while ((n = f.read(bb)) > 0) {
            sum = context.getChecksumAlgorithm().update(sum, offset, bb.array(), n);
            offset += n;
            bb.clear();
        }
        f.close();
        return sum;
    }

    private void send_fin(ConditionCode code) {
        fin = new FIN();
        fin.condition_code = code;
        fin.delivery_code = (delivery_code == DeliveryCode.DATA_COMPLETE) ? delivery_code : DeliveryCode.DATA_INCOMPLETE;
        // The file counts as kept when it has been delivered, or when the temp file still exists
        // and the MIB saves incomplete files.
        boolean kept = effective_destination_path != null
                || (is_there_an_open_file && mib().saveIncompleteFiles(partner_id));
        fin.file_status = kept ? FileStatus.RETAINED_IN_FILESTORE : FileStatus.DISCARDED_DELIBERATELY;
        fin.responses = filestore_responses;
        List<String> entries = new ArrayList<>();
        out(fin.makePDU(hdr, entries), entries, fin);
        stats().setFinishedPduQueued(transID, true);
        state = State.WAITING_FOR_ACK_FIN;
        start_ack_timer();
    }

    private void received_ack_fin() {
        // The ACK is ignored unless a FIN is waiting for one.
        if (state != State.WAITING_FOR_ACK_FIN)
            return;
        ack_timer.cancel();
        finish(cancelled ? FinalStatus.FINAL_STATUS_CANCELLED : FinalStatus.FINAL_STATUS_SUCCESSFUL);
    }

    // ------------------------------------------------------------------ requests, faults, timers

    void giveRequest_to_one_trans(RequestType type, RequestResult resultRef) {
        if (state == State.FINISHED)
            return;
        // Stays true unless the request cannot apply, so the caller learns which transactions
        // acted on it.
        boolean applied = true;
        switch (type) {
            case REQ_SUSPEND: suspend(); break;
            case REQ_RESUME: resume(); break;
            case REQ_CANCEL: cancel(ConditionCode.CANCEL_REQUEST_RECEIVED); break;
            case REQ_ABANDON: abandon(); break;
            case REQ_FREEZE:
                // Freeze and suspend share the timer pause: the timers pause only when the first
                // of the two is set and resume only when neither remains.
                if (!frozen && !suspended)
                    pause_timers();
                frozen = true;
                break;
            case REQ_THAW:
                if (frozen && !suspended)
                    resume_timers();
                frozen = false;
                break;
            // Holding the uplink stops both flush and throttle until it is released, without
            // touching the timers.
            case REQ_UPLINK_OFF: uplink_held = true; break;
            case REQ_UPLINK_ON: uplink_held = false; break;
            case REQ_REPORT:
                MachineTransStatus status = new MachineTransStatus(this);
                resultRef.getLiveTransactionsReportMap().put(TransIdUtil.INSTANCE.toString(transID),
                        is_sender() ? MetadataFileUtil.INSTANCE.getUplinkReport(status)
                                : MetadataFileUtil.INSTANCE.getDownlinkReport(status));
                indication(IndicationType.IND_REPORT, resultRef);
                break;
            case REQ_FORCE_GENERATE: applied = force_generate(); break;
            default: applied = false; break;
        }
        if (applied && resultRef != null)
            resultRef.addTransIdActionSuccessfullyApplied(transID);
    }

    /**
     * A receiver delivers what it has so far as a product, under the ACTIVE directory.
     */
    private boolean force_generate() {
        // Only a receiver that still holds a temp file can generate a product.
        if (!role.isReceiver() || !is_there_an_open_file)
            return false;
        try {
            String dest = FileUtil.INSTANCE.getEffectiveDestinationFilename(destination_name(),
                    EFileOperationDestinationType.ACTIVE);
            // The file is copied, not renamed, so the transaction keeps writing into its temp
            // file.
            if (!Core.copy_callback(temp_file_name, dest))
                return false;
            delivery_file_generation_time = Timer.time_ms();
            MetadataFileUtil.INSTANCE.generateInitialDownlinkFileMetadataFile(dest, new MachineTransStatus(this));
            indication(IndicationType.IND_FILE_DOWNLINKED, null);
            return true;
        } catch (IOException e) {
            Logger.log_e("Machine %s: %s\n", transID, e);
            return false;
        }
    }

    /**
     * Without a received file-transfer MD, a name is built from the transaction, its start time
     * and its destination.
     */
    private String destination_name() {
        return md_received && md.file_transfer ? md.dest_file_name
                : FileUtil.INSTANCE.getUnknownFilename(transID, start_time, hdr.dest_id);
    }

    private void pause_timers() {
        inactivity_timer.pause();
        ack_timer.pause();
        nak_timer.pause();
    }

    private void resume_timers() {
        inactivity_timer.resume();
        ack_timer.resume();
        nak_timer.resume();
    }

    private void suspend() {
        if (suspended)
            return;
        suspended = true;
        if (!frozen)
            pause_timers();
        indication(IndicationType.IND_SUSPENDED, null);
    }

    private void resume() {
        if (!suspended)
            return;
        suspended = false;
        if (!frozen)
            resume_timers();
        indication(IndicationType.IND_RESUMED, null);
    }

    /**
     * The cancel procedure: a sender sends EOF with the condition (acknowledged in class 2), a
     * class 2 receiver sends FIN with it, a class 1 receiver just ends.
     */
    private void cancel(ConditionCode code) {
        // Runs once; a second cancel, or one after the end is already decided, does nothing.
        if (cancelled || end_when_sent != null)
            return;
        cancelled = true;
        condition_code = code;
        nak_timer.cancel();
        if (is_sender()) {
            // Pending retransmissions are dropped so that only the cancelling EOF goes out.
            nak.head = null;
            how_many_naks = 0;
            // A sender that has logged no PDU yet, or a stub that only acknowledges a FIN, has
            // nothing to tell the partner and ends at once.
            if (pdu_log.isEmpty() || solely_for_ack_fin)
                finish(FinalStatus.FINAL_STATUS_CANCELLED);
            else
                send_eof(code);
        } else if (role == Constants.R_2) {
            // A class 2 receiver reports the cancel in a FIN and waits for its ACK.
            send_fin(code);
        } else {
            end_when_sent = FinalStatus.FINAL_STATUS_CANCELLED;
        }
    }

    private void abandon() {
        indication(IndicationType.IND_ABANDONED, null);
        finish(FinalStatus.FINAL_STATUS_ABANDONED);
    }

    /**
     * Issues IND_FAULT, then does what the MIB's response for the condition says.
     */
    private void fault(ConditionCode code) {
        condition_code = code;
        Logger.log_w("Machine %s: fault %s\n", transID, code);
        indication(IndicationType.IND_FAULT, null);
        // A response other than cancel, suspend or abandon leaves the transaction running after
        // the indication.
        switch (mib().response(code)) {
            case RESPONSE_CANCEL: cancel(code); break;
            case RESPONSE_SUSPEND: suspend(); break;
            case RESPONSE_ABANDON: abandon(); break;
            default: break;
        }
    }

    void cycle_high_priority() {
        if (state == State.FINISHED)
            return;
        if (inactivity_timer.expired()) {
            inactivity_expired = true;
            inactivity_timer.cancel();
            indication(IndicationType.IND_INACTIVITY_TIMER_EXPIRED, null);
            fault(ConditionCode.INACTIVITY_DETECTED);
        }
        if (ack_timer.expired()) {
            indication(IndicationType.IND_ACK_TIMER_EXPIRED, null);
            // For example, with a limit of 3, the first two expiries resend and move the count to
            // 2 and then 3, and the third expiry gives up. A cancelled transaction is abandoned,
            // because its cancel was never acknowledged.
            if (ack_attempts >= mib().ackLimit(partner_id)) {
                ack_timer.cancel();
                stats().setTimerState(transID, false);
                if (cancelled)
                    abandon();
                else
                    fault(ConditionCode.POSITIVE_ACK_LIMIT_REACHED);
            } else {
                ack_attempts++;
                List<String> entries = new ArrayList<>();
                // A sender's ACK timer guards its EOF and a receiver's guards its FIN.
                if (is_sender())
                    out(eof.makePDU(hdr, entries), entries, eof);
                else
                    out(fin.makePDU(hdr, entries), entries, fin);
                ack_timer.start(mib().ackTimeout(partner_id));
            }
        }
        if (nak_timer.expired()) {
            indication(IndicationType.IND_NAK_TIMER_EXPIRED, null);
            // Counts work the same way as for the ACK timer, but a final failure always raises a
            // fault.
            if (nak_attempts >= mib().nakLimit(partner_id)) {
                nak_timer.cancel();
                fault(ConditionCode.NAK_LIMIT_REACHED);
            } else {
                nak_attempts++;
                send_naks();
                nak_timer.start(mib().nakTimeout(partner_id));
            }
        }
        // A fault above may have finished the machine, and then nothing is flushed.
        if (state != State.FINISHED)
            flush();
    }

    /**
     * Ends the transaction: keeps or removes an incomplete file, writes the .md file, joins the
     * history and leaves the manager.
     */
    private void finish(FinalStatus status) {
        if (state == State.FINISHED)
            return;
        state = State.FINISHED;
        final_status = status;
        // Cleared so that a later flush cannot call finish again.
        end_when_sent = null;
        inactivity_timer.cancel();
        ack_timer.cancel();
        nak_timer.cancel();
        finish_time = Timer.time_ms();
        if (fp != null)
            fp.close();
        fp = null;
        // A temp file still open here means the data was never delivered. It is moved under the
        // ACTIVE directory when the MIB saves incomplete files and can give a name; otherwise it
        // is removed.
        if (role.isReceiver() && is_there_an_open_file) {
            is_there_an_open_file = false;
            delivery_code = DeliveryCode.DATA_INCOMPLETE;
            String dest = null;
            if (mib().saveIncompleteFiles(partner_id)) {
                try {
                    dest = FileUtil.INSTANCE.getEffectiveDestinationFilename(destination_name(),
                            EFileOperationDestinationType.ACTIVE);
                } catch (IOException e) {
                    Logger.log_e("Machine %s: %s\n", transID, e);
                }
            }
            if (dest != null && Core.rename_callback(temp_file_name, dest))
                effective_destination_path = dest;
            else
                Core.remove_callback(temp_file_name);
        }
        last_condition_code = condition_code;
        Misc.Statistics totals = Misc.get_manager_statistics();
        boolean ok = (status == FinalStatus.FINAL_STATUS_SUCCESSFUL);
        if (is_sender()) {
            totals.total_files_sent++;
            totals.total_unsuccessful_senders += ok ? 0 : 1;
        } else {
            totals.total_files_received++;
            totals.total_unsuccessful_receivers += ok ? 0 : 1;
        }
        // The snapshot is taken after the final fields are set, so every consumer below sees the
        // end state.
        MachineTransStatus ts = new MachineTransStatus(this);
        indication(IndicationType.IND_TRANSACTION_FINISHED, null);
        if (is_sender() && md.file_transfer) {
            MetadataFileUtil.INSTANCE.generateUplinkFileMetadataFile(
                    FileUtil.INSTANCE.getEffectiveSourceFilename(md.source_file_name), ts);
        } else if (role.isReceiver() && effective_destination_path != null) {
            // When metadata_file_path is still null, the initial downlink metadata and its
            // indication are produced before the final metadata.
            if (metadata_file_path == null) {
                MetadataFileUtil.INSTANCE.generateInitialDownlinkFileMetadataFile(effective_destination_path, ts);
                indication(IndicationType.IND_FILE_DOWNLINKED, null);
            }
            MetadataFileUtil.INSTANCE.generateFinalDownlinkFileMetadataFile(ts);
        }
        // FIN-only stubs stay out of the history.
        if (!solely_for_ack_fin)
            FinishedTransactionsHistoryUtil.INSTANCE.getFinishedTransactionsHistory().addFinishedTransaction(ts);
        if (is_sender())
            stats().deleteUplinkTransaction(transID);
        else
            stats().deleteDownlinkTransaction(transID);
        indication(IndicationType.IND_MACHINE_DEALLOCATED, null);
        // Removal comes last, after every indication and file has been written.
        DefaultManager.remove(this);
    }

    ID getPartnerID() {
        return partner_id;
    }

    void preSave() {
        // Drops the file handle before saving; the field is transient anyway.
        fp = null;
    }

    void postRestore(Context context) {
        this.context = context;
    }
}
