/*
 * Holds one PDU's log record: the log entry strings, time strings, packet and channel identifiers,
 * a received flag, and file-data offset and length. Most fields are fixed at construction, while
 * the ERT string, received flag, PDU type and file-data fields can be changed through setters. The
 * metadata builders join each record's log entries with commas into a "pdu.log." property.
 */
package cfdp.engine.ampcs;

import java.io.Serializable;
import java.util.List;

/**
 * An instance of this class holds the log entries and associated details recorded for a PDU in the PDU log.
 */
public class PduLog implements Serializable {

    // The entries that comprise the log.
    private List<String> logEntries;

    // Time strings associated with the PDU
    private String sclkStr;
    private String scetStr;
    private String solStr;
    private String ertStr;

    // Packet sequence of the packet carrying the PDU
    private int pktSequence;

    /**
     * Set by both constructors and changeable later through setReceived.
     */
    private boolean received;

    /**
     * The fileDataPdu, offset and length fields are set by neither constructor, so they stay
     * false, 0 and 0 until their setters are called.
     */
    private boolean fileDataPdu;
    private long offset;
    private int length;

    private int apid;

    private int pduType;
    private int relayScid;

    private int vcid;
    private String productType;
    private int scid;
    private long cfdpTransactionSequenceNumber;

    /**
     * Fills every int identifier and the sequence number with -1 and every time string and
     * productType with null, so -1 and null here mean the value was not supplied.
     */
    public PduLog(List<String> logEntries, boolean received) {
        this(logEntries, null, null, null, null, -1, received, -1, -1, -1, -1, null, -1, -1);
    }

    /**
     * The list reference is stored as given, not copied, so later changes the caller makes to that
     * list show up in getLogEntries.
     */
    public PduLog(List<String> logEntries, String sclkStr, String scetStr, String solStr, String ertStr, int pktSequence, boolean received, int apid, int pduType, int relayScid, int vcid, String productType, int scid, long cfdpTransactionSequenceNumber) {
        this.logEntries = logEntries;
        this.sclkStr = sclkStr;
        this.scetStr = scetStr;
        this.solStr = solStr;
        this.ertStr = ertStr;
        this.pktSequence = pktSequence;
        this.received = received;
        this.apid = apid;
        this.pduType = pduType;
        this.relayScid = relayScid;
        this.vcid = vcid;
        this.productType = productType;
        this.scid = scid;
        this.cfdpTransactionSequenceNumber = cfdpTransactionSequenceNumber;
    }

    /**
     * Returns the stored list itself, so changing it changes this record's log.
     */
    public List<String> getLogEntries() {
        return logEntries;
    }

    public String getSclkStr() {
        return sclkStr;
    }

    public String getScetStr() {
        return scetStr;
    }

    public String getSolStr() {
        return solStr;
    }

    /**
     * ERT is the only time string that can be replaced after construction.
     */
    public void setErtStr(String ertStr) {
        this.ertStr = ertStr;
    }

    public String getErtStr() {
        return ertStr;
    }

    public int getPktSequence() {
        return pktSequence;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isFileDataPdu() {
        return fileDataPdu;
    }

    public void setFileDataPdu(boolean fileDataPdu) {
        this.fileDataPdu = fileDataPdu;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getApid() {
        return apid;
    }

    public int getPduType() {
        return pduType;
    }

    public void setPduType(int pduType) {
        this.pduType = pduType;
    }

    public int getRelayScid() {
        return relayScid;
    }

    public int getVcid() {
        return vcid;
    }

    public String getProductType() {
        return productType;
    }

    public int getScid() {
        return scid;
    }

    public long getCfdpTransactionSequenceNumber() {
        return cfdpTransactionSequenceNumber;
    }
}
