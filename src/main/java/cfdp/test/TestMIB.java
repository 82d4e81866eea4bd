/*
 * Supplies MIB values to the engine from plain fields that setParameter changes at run time by
 * name. Each setting is parsed from text (integers, yes/no flags, a fault response keyword) and
 * logged; the MIB getters then read the fields, adding twice the one-way light time to each of the
 * three timeouts. The node and condition-code arguments are ignored, so every partner and fault
 * gets the same value, and toString prints the current settings.
 */
package cfdp.test;

import cfdp.client.Logger;
import cfdp.engine.ConditionCode;
import cfdp.engine.ID;
import cfdp.engine.MIB;
import cfdp.engine.Response;

import java.io.Serializable;
import java.util.Locale;

/**
 * The test harness's MIB: the client's values (see cfdp.client.MyMIB), each parameter named in
 * MIBSyntax that the engine reads can be changed with the harness's "set" command.
 */
public class TestMIB implements MIB, Serializable {

    final ID myId;
    int ackLimit = 10;
    int ackTimeout = 15;
    int inactivityTimeout = 60 * 60;
    int nakLimit = 10;
    int nakTimeout = 15;
    int outgoingFileChunkSize = 250;
    int maxFileChunkLength = 997;
    /**
     * Zero by default, so the timeouts below return the plain settings until owlt is set.
     */
    int oneWayLightTime = 0;
    boolean issueEofRecv = true;
    boolean issueEofSent = true;
    boolean issueFileSegmentRecv = false;
    boolean issueFileSegmentSent = false;
    boolean saveIncompleteFiles = true;
    boolean applyCRC = false;
    Response responseToFault = Response.RESPONSE_CANCEL;

    public TestMIB(ID id) {
        this.myId = id;
    }

    /**
     * Sets one parameter; the name is matched without regard to case or underscores (ackLimit,
     * ack_limit and ACK_LIMIT are the same). An unknown name or a bad value changes nothing.
     */
    public void setParameter(String name, String value) {
        try {
            // Lower-casing with Locale.ENGLISH keeps locale-specific case rules, such as the
            // Turkish dotless i, from changing how a name matches.
            switch (name.toLowerCase(Locale.ENGLISH).replace("_", "")) {
                // Each field is assigned only after its value parses, so a failed parse leaves it
                // untouched.
                case "acklimit": ackLimit = Integer.parseInt(value); break;
                case "acktimeout": ackTimeout = Integer.parseInt(value); break;
                case "inactivitytimeout": inactivityTimeout = Integer.parseInt(value); break;
                case "naklimit": nakLimit = Integer.parseInt(value); break;
                case "naktimeout": nakTimeout = Integer.parseInt(value); break;
                case "outgoingfilechunksize": outgoingFileChunkSize = Integer.parseInt(value); break;
                // The key is maxfilechunksize although the field it sets is maxFileChunkLength.
                case "maxfilechunksize": maxFileChunkLength = Integer.parseInt(value); break;
                // The light time is set under the short name owlt.
                case "owlt": oneWayLightTime = Integer.parseInt(value); break;
                case "issueeofrecv": issueEofRecv = flag(value); break;
                case "issueeofsent": issueEofSent = flag(value); break;
                case "issuefilesegmentrecv": issueFileSegmentRecv = flag(value); break;
                case "issuefilesegmentsent": issueFileSegmentSent = flag(value); break;
                case "saveincompletefiles": saveIncompleteFiles = flag(value); break;
                case "applycrc": applyCRC = flag(value); break;
                case "responsetofault": responseToFault = response(value); break;
                default:
                    Logger.log_w("TestMIB: unknown parameter '%s'\n", name);
                    // Returns before the success log, so only a matched and parsed setting is
                    // reported as set.
                    return;
            }
            Logger.log_i("TestMIB: %s set to %s\n", name, value);
        } catch (IllegalArgumentException e) {
            // Reached for Integer.parseInt's NumberFormatException, which is an
            // IllegalArgumentException and also covers a null value, and for what flag and
            // response throw; a null name, or a null flag or response value, instead throws
            // NullPointerException out of the method.
            Logger.log_w("TestMIB: bad value '%s' for %s\n", value, name);
        }
    }

    /**
     * Accepts true/yes/1 and false/no/0 in any case; anything else, such as "on", throws so
     * setParameter logs a bad value.
     */
    private static boolean flag(String value) {
        switch (value.toLowerCase(Locale.ENGLISH)) {
            case "true": case "yes": case "1": return true;
            case "false": case "no": case "0": return false;
            default: throw new IllegalArgumentException(value);
        }
    }

    /**
     * Maps the four keywords, in any case, to Response values; anything else throws.
     */
    private static Response response(String value) {
        switch (value.toLowerCase(Locale.ENGLISH)) {
            case "cancel": return Response.RESPONSE_CANCEL;
            case "suspend": return Response.RESPONSE_SUSPEND;
            case "ignore": return Response.RESPONSE_IGNORE;
            case "abandon": return Response.RESPONSE_ABANDON;
            default: throw new IllegalArgumentException(value);
        }
    }

    @Override public int ackLimit(ID node) { return ackLimit; }
    /**
     * For example ackTimeout 15 with owlt 5 gives 15 + 2 * 5 = 25; nakTimeout and
     * inactivityTimeout add the same term.
     */
    @Override public int ackTimeout(ID node) { return ackTimeout + 2 * oneWayLightTime; }
    @Override public int inactivityTimeout(ID node) { return inactivityTimeout + 2 * oneWayLightTime; }
    @Override public boolean issueEofRecv() { return issueEofRecv; }
    @Override public boolean issueEofSent() { return issueEofSent; }
    @Override public boolean issueFileSegmentRecv() { return issueFileSegmentRecv; }
    @Override public boolean issueFileSegmentSent() { return issueFileSegmentSent; }
    @Override public int nakLimit(ID node) { return nakLimit; }
    @Override public int nakTimeout(ID node) { return nakTimeout + 2 * oneWayLightTime; }
    @Override public Response response(ConditionCode conditionCode) { return responseToFault; }
    @Override public boolean saveIncompleteFiles(ID node) { return saveIncompleteFiles; }
    @Override public int maxFileChunkLength() { return maxFileChunkLength; }
    /**
     * maxGapsPerNakPDU through genTransSeqNumLength are constants that setParameter can't change.
     */
    @Override public int maxGapsPerNakPDU() { return 50; }
    @Override public int maxConcurrentTransactions() { return 200; }
    @Override public int maxFilenameLength() { return 100; }
    @Override public boolean reportUnknownTransaction() { return true; }
    @Override public boolean class1TimersRunning() { return true; }
    @Override public boolean class2TimersRunning() { return true; }
    @Override public boolean uplinkOn(ID node) { return true; }
    @Override public int genTransSeqNumLength() { return 4; }
    @Override public int outgoingFileChunkSize(ID node) { return outgoingFileChunkSize; }
    @Override public boolean applyCRC(ID node) { return applyCRC; }

    @Override
    public String toString() {
        // Labels follow the setParameter keys for maxFileChunkSize and owlt rather than the field
        // names.
        return "myId: " + myId + "\n"
            + "ackLimit: " + ackLimit + "\n"
            + "ackTimeout: " + ackTimeout + "\n"
            + "inactivityTimeout: " + inactivityTimeout + "\n"
            + "nakLimit: " + nakLimit + "\n"
            + "nakTimeout: " + nakTimeout + "\n"
            + "outgoingFileChunkSize: " + outgoingFileChunkSize + "\n"
            + "maxFileChunkSize: " + maxFileChunkLength + "\n"
            + "owlt: " + oneWayLightTime + "\n"
            + "issueEofRecv? " + issueEofRecv + "\n"
            + "issueEofSent? " + issueEofSent + "\n"
            + "issueFileSegmentRecv? " + issueFileSegmentRecv + "\n"
            + "issueFileSegmentSent? " + issueFileSegmentSent + "\n"
            + "saveIncompleteFiles? " + saveIncompleteFiles + "\n"
            + "applyCRC? " + applyCRC + "\n"
            + "responseToFault: " + responseToFault + "\n";
    }
}
