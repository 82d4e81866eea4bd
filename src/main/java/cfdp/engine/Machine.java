package cfdp.engine;

import cfdp.engine.ampcs.PduLog;
import cfdp.engine.ampcs.RequestResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One transaction: a sender or a receiver, class 1 or class 2.
 */
class Machine implements Serializable {
    static ConditionCode last_condition_code = ConditionCode.NO_ERROR;

    transient Context context;
    Role role = Role.ROLE_UNDEFINED;
    State state;
    TransID transID;
    ID partner_id;
    HDR hdr;
    MD md = new MD();
    NAK nak;
    EOF eof;
    FIN fin;
    int how_many_naks;
    int naks;
    boolean frozen;
    boolean suspended;
    boolean cancelled;
    boolean uplink_held;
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
    transient File fp;
    String temp_file_name;
    boolean is_there_an_open_file;
    DeliveryCode delivery_code;
    ConditionCode condition_code = ConditionCode.NO_ERROR;
    FinalStatus final_status = FinalStatus.FINAL_STATUS_UNKNOWN;
    long bytes_sent;
    int file_checksum;
    int fd_offset;
    int fd_length;
    List<FilestoreResponse> filestore_responses = new ArrayList<>();
    long start_time;
    long finish_time = -1;
    long delivery_file_generation_time = -1;
    String effective_destination_path;
    String metadata_file_path;
    Map<String, PduLog> pdu_log = new LinkedHashMap<>();
    Map<String, EPduCheckResult> pdus_with_error = new LinkedHashMap<>();
    LinkedList<byte[]> pending = new LinkedList<>();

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

    void initialize(Request request, HDR in_hdr) {
    }

    void state_table(Event event, PDU_AS_STRUCT p, Request request) {
    }

    void givePDU_to_trans(PDU pdu, String ampcsOutputDirectory, String sclk, String scet, String lst, String ert,
                          int sourcePacketSeqCount, long sessionId, String sessionName, String fswDictionaryDir,
                          String fswVersion, String venueType, String testbedName, String user, String host, int scid,
                          int apid, String productType, int vcid, int sequenceId, int sequenceVersion,
                          int commandNumber, int relayScid, boolean is_new) {
    }

    void giveRequest_to_one_trans(RequestType type, RequestResult resultRef) {
    }

    void cycle_high_priority() {
    }

    ID getPartnerID() {
        return partner_id;
    }

    void preSave() {
        fp = null;
    }

    void postRestore(Context context) {
        this.context = context;
    }
}
