package cfdp.client;

import cfdp.engine.ConditionCode;
import cfdp.engine.ID;
import cfdp.engine.MIB;
import cfdp.engine.Response;

import java.io.Serializable;

/**
 * Fixed settings for every partner; the node_id arguments are accepted but do not change the
 * result.
 */
public class MyMIB implements MIB, Serializable {

    // Management information values used by the CFDP protocol entity
	ID my_id;
    int ackLimit = 10;
    int ackTimeout = 15;
    /**
     * Counted in seconds, the same unit as the light-time added in inactivityTimeout().
     */
    int inactivityTimeout = 60 * 60; // 1 hour
    int nakLimit = 10;
    int nakTimeout = 15;
    int outgoingFileChunkSize = 250;
    int maxConcurrentTransactions = 200; // assume something large...
    int maxFileChunkLength = 997;
    int maxGapsPerNakPDU = 50;
    int maxFilenameLength = 100;
    int transSeqNumLength = 4;
    boolean issueEofRecv = true;
    boolean issueEofSent = true;
    boolean issueFileSegmentRecv = false;
    boolean issueFileSegmentSent = false;
    boolean saveIncompleteFiles = true;
    /**
     * Used as extra delay on every timeout, doubled for the round trip; with 0 the timeouts are
     * the base values, and 5 would make the ACK timeout 15 + 10 = 25.
     */
    int oneWayLightTime = 0; // constant value
    boolean class1TimersRunning = true;
    boolean class2TimersRunning = true;
    boolean uplinkOn = true;
    boolean reportUnknownTransaction = true;
    boolean applyCRC = false;

	
    public MyMIB(ID id) {
        this.my_id = id;
    }

	/**
	 * The maximum number of ACK retransmissions.
	 * @param node_id Node ID.
	 * @return ACK limit.
	 */
	@Override
    public int ackLimit(ID node_id) {
        return ackLimit;
    }

	/**
	 * The ACK time-out period, extended by the round-trip light time.
	 * @param node_id Node ID.
	 * @return Time-out value.
	 */
	@Override
    public int ackTimeout(ID node_id) {
        // Both directions are added because an ACK can arrive only after the PDU has reached the
        // peer and the reply has come back.
        return ackTimeout + (2 * oneWayLightTime(node_id));
    }

	/**
	 * The inactivity time-out period, extended by the round-trip light time.
	 * @param node_id Node ID.
	 */
	@Override
    public int inactivityTimeout(ID node_id) {
        return inactivityTimeout + (2 * oneWayLightTime(node_id));
    }

	/**
	 * An estimate of the one-way delay in receiving signals from the peer entity.
	 * @param node_id Node ID.
	 */
    public int oneWayLightTime(ID node_id) {
        return oneWayLightTime; // assume no delay
    }

	/**
	 * Whether an EOF-received indication is to be issued.
	 */
	@Override
    public boolean issueEofRecv() {
        return issueEofRecv;
    }

	/**
	 * Whether an EOF-sent indication is to be issued.
	 */
	@Override
    public boolean issueEofSent() {
        return issueEofSent;
    }

	/**
	 * Entity identifier of this entity.
	 * @return Entity identifier.
	 */
    public ID get_my_id() {
        return my_id;
    }
	
	public void set_my_id(ID id) {
		this.my_id = id;
	}

	/**
	 * Whether a file-segment-received indication is to be issued.
	 */
	@Override
    public boolean issueFileSegmentRecv() {
        return issueFileSegmentRecv;
    }

	/**
	 * Whether a file-segment-sent indication is to be issued.
	 */
	@Override
    public boolean issueFileSegmentSent() {
        return issueFileSegmentSent;
    }

	/**
	 * Size of outgoing file chunks.
	 * @param node_id Node ID.
	 * @return number of octets in each outgoing file data PDU.
	 */
	@Override
    public int outgoingFileChunkSize(ID node_id) {
        return outgoingFileChunkSize;
    }

	/**
	 * Determine if incomplete files will be kept.
	 * @param node_id Node ID.
	 */
	@Override
    public boolean saveIncompleteFiles(ID node_id) {
        return saveIncompleteFiles;
    }

	/**
	 * The maximum number of NAK retransmissions.
	 * @param node_id Node ID.
	 */
	@Override
    public int nakLimit(ID node_id) {
        return nakLimit;
    }

	/**
	 * The NAK time-out period, extended by the round-trip light time.
	 * @param node_id Node ID.
	 */
	@Override
    public int nakTimeout(ID node_id) {
        return nakTimeout + (2 * oneWayLightTime(node_id));
    }

	/**
	 * The response to a fault; always cancel.
	 * @param condition_code Condition code that triggered the fault.
	 */
	@Override
    public Response response(ConditionCode condition_code) {
        // Every condition code leads to a cancel, whatever the fault.
        return Response.RESPONSE_CANCEL;
    }

	/**
	 * The maximum number of transactions that may be active at any given time.
	 * @return Maximum number of concurrent transactions limit.
	 */
	@Override
    public int maxConcurrentTransactions() {
        return maxConcurrentTransactions;
    }

	/**
	 * The field length used when assigning a new transaction sequence number.
	 * @return Transaction sequence number length.
	 */
	@Override
    public int genTransSeqNumLength() {
        return transSeqNumLength;
    }

	/**
	 * The maximum data field length in file data PDUs.
	 * @return Maximum file chunk length.
	 */
	@Override
    public int maxFileChunkLength() {
        return maxFileChunkLength;
    }

	/**
	 * The number of gaps a NAK PDU can hold.
	 * @return Maximum number of NAK segments.
	 */
	@Override
    public int maxGapsPerNakPDU() {
        return maxGapsPerNakPDU;
    }

	/**
	 * The maximum length of filenames.
	 * @return Maximum filename length.
	 */
	@Override
    public int maxFilenameLength() {
        return maxFilenameLength;
    }

	/**
	 * Whether the uplink to the node is on.
	 * @param node_id Node ID.
	 */
	@Override
    public boolean uplinkOn(ID node_id) {
        return uplinkOn;
    }

	/**
	 * Whether Class 1 timers are running.
	 */
	@Override
    public boolean class1TimersRunning() {
        return class1TimersRunning;
    }

	/**
	 * Whether Class 2 timers are running.
	 */
	@Override
    public boolean class2TimersRunning() {
        return class2TimersRunning;
    }

	/**
	 * Whether PDUs of unknown transactions are reported.
	 */
	@Override
    public boolean reportUnknownTransaction() {
        return reportUnknownTransaction;
    }
	
	/**
	 * Whether a CRC is applied.
	 * @return   true if the entity is applying CRC
	 */
	@Override
    public boolean applyCRC(ID id) {
        return applyCRC;
    }

    /**
     * @return   returns the MIB in a string format
     */
    @Override
    public String toString() {
        // transSeqNumLength, maxConcurrentTransactions, my_id and the indication flags are not
        // included in the output.
        StringBuilder sb = new StringBuilder();
        sb.append("ackTimeout: " + ackTimeout + "\n");
        sb.append("ackLimit: " + ackLimit + "\n");
        sb.append("nakTimeout: " + nakTimeout + "\n");
        sb.append("nakLimit: " + nakLimit + "\n");
        sb.append("inactivityTimeout: " + inactivityTimeout + "\n");
        sb.append("outgoingFileChunkSize: " + outgoingFileChunkSize + "\n");
        sb.append("maxFileChunkLength: " + maxFileChunkLength + "\n");
        sb.append("maxFilenameLength: " + maxFilenameLength + "\n");
        sb.append("maxGapsPerNakPDU: " + maxGapsPerNakPDU + "\n");
        sb.append("saveIncompleteFiles? " + saveIncompleteFiles + "\n");
        sb.append("oneWayLightTime: " + oneWayLightTime + "\n");
        sb.append("class1TimersRunning? " + class1TimersRunning + "\n");
        sb.append("class2TimersRunning? " + class2TimersRunning + "\n");
        sb.append("uplinkOn? " + uplinkOn + "\n");
        sb.append("reportUnknownTransaction? " + reportUnknownTransaction + "\n");
        sb.append("applyCRC? " + applyCRC + "\n");
        return sb.toString();
    }
}
