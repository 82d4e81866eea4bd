/*
 * Describes one transaction for the User interface, which receives it in each indication and pdu
 * callback. Getters cover identity (transaction, originator, partner and local entity IDs),
 * progress (bytes, gaps, NAKs, timer type and seconds left), file size and checksum checks, and
 * final outcome. The later group adds session, dictionary and command details for AMPCS reporting.
 * setMetadataFilePath is the only setter declared.
 */
package cfdp.engine;

import cfdp.engine.ampcs.PduLog;

import java.util.List;
import java.util.Map;

// Status of a transaction.
public interface TransStatus {
    int getAttempts();
    int getBytesTransferred();
    ConditionCode getConditionCode();
    DeliveryCode getDeliveryCode();
    int getFdLength();
    int getFdOffset();
    int getFileSize();
    int getFileChecksumAsCalculated();
    String getDestinationFile();
    FinalStatus getFinalStatus();
    int getNaks();
    String getListOfGaps();
    ID getPartnerID();
    int getPhase();
    int getReceivedFileSize();
    Role getRole();
    int getSecsLeft();
    String getSourceFile();
    long getStartTime();
    State getState();
    String getTempFileName();
    TimerType getTimerType();
    /**
     * TransID equality uses only the source ID and the sequence number, so the returned value
     * works as a map key.
     */
    TransID getTransID();
    boolean isAbandoned();
    boolean isCancelled();
    boolean isExternalFileXfer();
    boolean isFinished();
    boolean isFrozen();
    boolean isMdReceived();
    boolean isTransSolelyForAckFin();
    boolean isSuspended();
    Gap getGaps();
    List<FilestoreResponse> getFilestoreResponses();
    List<MessageToUser> getMessages();
    TransID getOriginator();
    long getFinishTime();
    long getDeliveryFileGenerationTime();
    boolean isInactivityTimerExpired();
    boolean isFileSizeInvalid();
    boolean isChecksumFailed();
    Integer getFileChecksumInEof();
    String getEffectiveDestinationPath();
    ID getLocalEntityID();

    // Fields in TransStatus for AMPCS
    Map<String, PduLog > getPduLog();
    Map<String, EPduCheckResult> getPdusWithErrors();
    String getAmpcsOutputDirectory();
    long getSessionId();
    String getSessionName();
    String  getFswDictionaryDir();
    String getFswVersion();
    String getVenueType();

    String getTestbedName();
    String getUser();
    String getHost();

    int getScid();
    int getApid();

    String getProductType();
    int getVcid();
    int getSequenceId();
    int getSequenceVersion();
    int getCommandNumber();
    Long getUserSuppliedSessionKey();

    String getMetadataFilePath();
    /**
     * Pairs with getMetadataFilePath, the only value here with a declared setter.
     */
    void setMetadataFilePath(String metadataFilePath);
}
