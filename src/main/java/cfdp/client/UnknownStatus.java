/*
 * Gives a TransStatus for a transaction the entity has no record of, carrying only the transaction
 * ID and originator passed to the constructor. Every boolean getter returns false, counts and
 * sizes return 0, and list and map getters return empty collections. Most names and objects are
 * null, including getState, getDeliveryCode, getGaps and getPartnerID. A few getters return
 * non-null markers instead: NO_ERROR, FINAL_STATUS_UNKNOWN, ROLE_UNDEFINED, NO_TIMER and "(no
 * gaps)".
 */
package cfdp.client;

import cfdp.engine.ConditionCode;
import cfdp.engine.DeliveryCode;
import cfdp.engine.EPduCheckResult;
import cfdp.engine.FilestoreResponse;
import cfdp.engine.FinalStatus;
import cfdp.engine.Gap;
import cfdp.engine.ID;
import cfdp.engine.MessageToUser;
import cfdp.engine.Role;
import cfdp.engine.State;
import cfdp.engine.TimerType;
import cfdp.engine.TransID;
import cfdp.engine.TransStatus;
import cfdp.engine.ampcs.PduLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The status of a transaction this entity does not know: only the transaction ID and the
 * originator are known, everything else is empty.
 */
public class UnknownStatus implements TransStatus {

    private final TransID transID;
    private final TransID originator;

    public UnknownStatus(TransID transID, TransID originator) {
        this.transID = transID;
        this.originator = originator;
    }

    @Override public TransID getTransID() { return transID; }
    @Override public TransID getOriginator() { return originator; }
    /**
     * The text ends in a newline, so printing it adds its own line break.
     */
    @Override public String toString() { return "transaction " + transID + " is unknown\n"; }

    @Override public int getAttempts() { return 0; }
    @Override public int getBytesTransferred() { return 0; }
    /**
     * NO_ERROR here does not report success; getFinalStatus gives FINAL_STATUS_UNKNOWN for the
     * same transaction.
     */
    @Override public ConditionCode getConditionCode() { return ConditionCode.NO_ERROR; }
    @Override public DeliveryCode getDeliveryCode() { return null; }
    @Override public int getFdLength() { return 0; }
    @Override public int getFdOffset() { return 0; }
    @Override public int getFileSize() { return 0; }
    @Override public int getFileChecksumAsCalculated() { return 0; }
    @Override public String getDestinationFile() { return null; }
    @Override public FinalStatus getFinalStatus() { return FinalStatus.FINAL_STATUS_UNKNOWN; }
    @Override public int getNaks() { return 0; }
    @Override public String getListOfGaps() { return "(no gaps)"; }
    @Override public ID getPartnerID() { return null; }
    @Override public int getPhase() { return 0; }
    @Override public int getReceivedFileSize() { return 0; }
    @Override public Role getRole() { return Role.ROLE_UNDEFINED; }
    @Override public int getSecsLeft() { return 0; }
    @Override public String getSourceFile() { return null; }
    /**
     * -1, not 0, marks this time as unknown, as getFinishTime and getDeliveryFileGenerationTime
     * also do.
     */
    @Override public long getStartTime() { return -1; }
    @Override public State getState() { return null; }
    @Override public String getTempFileName() { return null; }
    @Override public TimerType getTimerType() { return TimerType.NO_TIMER; }
    @Override public boolean isAbandoned() { return false; }
    @Override public boolean isCancelled() { return false; }
    @Override public boolean isExternalFileXfer() { return false; }
    @Override public boolean isFinished() { return false; }
    @Override public boolean isFrozen() { return false; }
    @Override public boolean isMdReceived() { return false; }
    @Override public boolean isTransSolelyForAckFin() { return false; }
    @Override public boolean isSuspended() { return false; }
    @Override public Gap getGaps() { return null; }
    /**
     * Collections.emptyList and emptyMap are immutable, so a caller that adds to a returned
     * collection gets UnsupportedOperationException.
     */
    @Override public List<FilestoreResponse> getFilestoreResponses() { return Collections.emptyList(); }
    @Override public List<MessageToUser> getMessages() { return Collections.emptyList(); }
    @Override public long getFinishTime() { return -1; }
    @Override public long getDeliveryFileGenerationTime() { return -1; }
    @Override public boolean isInactivityTimerExpired() { return false; }
    @Override public boolean isFileSizeInvalid() { return false; }
    @Override public boolean isChecksumFailed() { return false; }
    @Override public Integer getFileChecksumInEof() { return null; }
    @Override public String getEffectiveDestinationPath() { return null; }
    @Override public ID getLocalEntityID() { return null; }
    @Override public Map<String, PduLog> getPduLog() { return Collections.emptyMap(); }
    @Override public Map<String, EPduCheckResult> getPdusWithErrors() { return Collections.emptyMap(); }
    @Override public String getAmpcsOutputDirectory() { return null; }
    @Override public long getSessionId() { return 0; }
    @Override public String getSessionName() { return null; }
    @Override public String getFswDictionaryDir() { return null; }
    @Override public String getFswVersion() { return null; }
    @Override public String getVenueType() { return null; }
    @Override public String getTestbedName() { return null; }
    @Override public String getUser() { return null; }
    @Override public String getHost() { return null; }
    @Override public int getScid() { return 0; }
    @Override public int getApid() { return 0; }
    @Override public String getProductType() { return null; }
    @Override public int getVcid() { return 0; }
    @Override public int getSequenceId() { return 0; }
    @Override public int getSequenceVersion() { return 0; }
    @Override public int getCommandNumber() { return 0; }
    /**
     * A boxed null, rather than 0, means no session key was supplied.
     */
    @Override public Long getUserSuppliedSessionKey() { return null; }
    @Override public String getMetadataFilePath() { return null; }
    /**
     * The path is discarded, so getMetadataFilePath stays null and the object never changes after
     * construction.
     */
    @Override public void setMetadataFilePath(String metadataFilePath) { }
}
