package cfdp.engine.ampcs;

import cfdp.engine.DeliveryCode;
import cfdp.engine.EPduCheckResult;
import cfdp.engine.Logger;
import cfdp.engine.MessageToUser;
import cfdp.engine.TransStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This enum provides methods that build transaction reports and generate the .md metadata files for uplink and
 * downlink transactions.
 */
public enum  MetadataFileUtil {
    /**
     * The single enum constant makes this a process-wide singleton, so every caller shares the
     * configuration lookup and date formatter below.
     */
    INSTANCE;

    /**
     * Null until setMetadataConfigurationLookup is called; both metadata-file content methods
     * dereference it without a check.
     */
    private IMetadataConfigurationLookup metadataConfigurationLookup; //  The object that provides metadata configuration
                                                                      // parameters for MD files and related uses.
    /**
     * Date formatter for dates written to MD & similar files
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-DDD'T'HH:mm:ss.SSS");

    /**
     * This method takes a TransStatus object received as an argument for a file uplink and builds an OrderedProperties object
     * with a set of standard Key/Value properties common to uplink status reports and the uplink metadata file.
     * @param s  The TransStatus object from which the information for the metadata file contents or report contents is to be extracted.
     * @return   The OrderedProperties object constructed.
     */
    private OrderedProperties getGenericUplinkFileMetadata(TransStatus s)
    {
        // Builds the keys shared by the uplink report and the uplink .md file; report-only keys
        // are added afterwards by populateReportOnlyItems.
        OrderedProperties p = new OrderedProperties();
        // A finish time of -1 marks an unfinished transaction and is written as an empty value
        // rather than as a formatted date.
        p.setProperty("transaction.end.time", (s.getFinishTime() == -1)?"":dateFormat.format(new Date(s.getFinishTime())));
        String key = "file.transmission.state";
        // An unfinished transaction always stays "Active"; the final status is consulted only once
        // isFinished is true.
        p.setProperty(key, "Active");
        if(s.isFinished()) {
            switch (s.getFinalStatus()) {
                case FINAL_STATUS_SUCCESSFUL: {
                    p.setProperty(key, "Completed");
                    break;
                }
                case FINAL_STATUS_CANCELLED: {
                    // An expired inactivity timer adds the "(TimedOut)" suffix, so a timeout can
                    // be told apart from an explicit cancel or abandon.
                    if (s.isInactivityTimerExpired())
                        p.setProperty(key, "Canceled(TimedOut)");
                    else
                        p.setProperty(key, "Canceled");
                    break;
                }
                case FINAL_STATUS_ABANDONED: {
                    if (s.isInactivityTimerExpired())
                        p.setProperty(key, "Abandoned(TimedOut)");
                    else
                        p.setProperty(key, "Abandoned");
                    break;
                }
                default: {
                    p.setProperty(key, "Final Status Unknown");
                    break;
                }
            }
        }
        // Both source keys are always written, with "unknown" standing in when the status has no
        // source file name.
        if(s.getSourceFile() != null) {
            p.setProperty("source.file.name", s.getSourceFile());
            p.setProperty("source.file.actual", FileUtil.INSTANCE.getEffectiveSourceFilename(s.getSourceFile()));
        } else {
            p.setProperty("source.file.name", "unknown");
            p.setProperty("source.file.actual", FileUtil.INSTANCE.getEffectiveSourceFilename("unknown"));
        }
        // Sizes and counts are printed as unsigned 32-bit values, so an int of -1 appears as
        // 4294967295.
        p.setProperty("file.size", Integer.toUnsignedString(s.getFileSize()));
        String sourceEntityId = Long.toUnsignedString(TransIdUtil.INSTANCE.convertEntity(s.getTransID().getSource()));
        p.setProperty("source.entity.id", sourceEntityId);
        String transactionSequenceNumber = Long.toUnsignedString(s.getTransID().getNumber());
        p.setProperty("transaction.sequence.number", transactionSequenceNumber);
        // On uplink the partner is the destination, while downlink takes the local entity; the
        // entity is run through convertEntity so it prints as an unsigned number.
        p.setProperty("destination.entity.id", Long.toUnsignedString(TransIdUtil.INSTANCE.convertEntity(s.getPartnerID())));
        p.setProperty("total.unique.bytes.sent", Integer.toUnsignedString(s.getBytesTransferred()));
        p.setProperty("transaction.start.time", dateFormat.format(new Date(s.getStartTime())));
        p.setProperty("destination.file.name", (s.getDestinationFile() != null)?s.getDestinationFile():"");
        key = "service.class";
        // Only sender roles map to a class; any other role writes an empty class rather than
        // omitting the key.
        switch(s.getRole()) {
            case CLASS_1_SENDER: {
                p.setProperty(key, "1");
                break;
            }
            case CLASS_2_SENDER: {
                p.setProperty(key, "2");
                break;
            }
            default: {
                p.setProperty(key, "");
                break;
            }
        }
        List<MessageToUser> mtuList = s.getMessages();
        String messageString = "";
        // Messages are joined with commas and no trailing comma; an empty message list gives an
        // empty value.
        Iterator<MessageToUser> iterator = mtuList.iterator();
        while(iterator.hasNext()) {
            messageString = messageString.concat(iterator.next().toString());
            if(iterator.hasNext())
                messageString = messageString.concat(",");
        }
        p.setProperty("message.toUser", messageString);
        return p;
    }

    /**
     * This method populates a Properties object with the KEY/Value pairs for elements of the transmission data needed only
     * for status reports. These elements are not written to the metadata files.
     * @param s  The TransStatus object from which the information for the report contents is to be extracted.
     * @param p   The Properties object to which the KEY/Value pairs are to be added
     */
    private void populateReportOnlyItems(TransStatus s, Properties p)
    {
        // Role and state are dereferenced without a null check, unlike condition code, delivery
        // code and timer type, so the status must have both set.
        p.setProperty("current.pdu.send.attempts", Integer.toUnsignedString(s.getAttempts()));
        p.setProperty("condition.code",(s.getConditionCode() != null)?s.getConditionCode().name():"");
        p.setProperty("delivery.code",(s.getDeliveryCode() != null)?s.getDeliveryCode().name():"");
        p.setProperty("last.file.data.length", Integer.toUnsignedString(s.getFdLength()));
        p.setProperty("last.file.data.offset", Integer.toUnsignedString(s.getFdOffset()));
        p.setProperty("nak.count", Integer.toUnsignedString(s.getNaks()));
        p.setProperty("phase", Integer.toUnsignedString(s.getPhase()));
        p.setProperty("role", s.getRole().name());
        p.setProperty("timer.secs.left", Integer.toUnsignedString(s.getSecsLeft()));
        p.setProperty("state", s.getState().name());
        p.setProperty("timer.type",(s.getTimerType() != null)?s.getTimerType().name():"");
        p.setProperty("state.abandoned", Boolean.toString(s.isAbandoned()));
        p.setProperty("state.canceled", Boolean.toString(s.isCancelled()));
        p.setProperty("state.finished", Boolean.toString(s.isFinished()));
        p.setProperty("state.frozen", Boolean.toString(s.isFrozen()));
        p.setProperty("state.suspended", Boolean.toString(s.isSuspended()));
        p.setProperty("state.metadata.received", Boolean.toString(s.isMdReceived()));
        p.setProperty("state.only.ackfin.remains", Boolean.toString(s.isTransSolelyForAckFin()));
    }

    /**
     * This method returns the OrderedProperties status report for an uplink transaction
     * @param s  The TransStatus object of the transaction
     * @return  The OrderedProperties object for the transaction
     */
    public OrderedProperties getUplinkReport(TransStatus s)
    {
        OrderedProperties p = getGenericUplinkFileMetadata(s);
        populateReportOnlyItems(s, p);
        return p;
    }

    /**
     * This method returns the OrderedProperties status report for a downlink transaction
     * @param s  The TransStatus object of the transaction
     * @return  The OrderedProperties object for the transaction
     */
    public OrderedProperties getDownlinkReport(TransStatus s)
    {
        OrderedProperties p = getGenericDownlinkFileMetadata(s);
        populateReportOnlyItems(s, p);
        // The largest received offset is added only to the downlink report and never goes into a
        // metadata file.
        p.setProperty("received.file.data.largest.offset", Integer.toUnsignedString(s.getReceivedFileSize()));
        return p;
    }

    /**
     * This method writes the metadata file for an uplink transaction to the file system
     * @param   uplinkFilePath The path (relative or absolute) to the uplinked file.
     * @param   s The TransStatus object for the transaction
     */
    public void generateUplinkFileMetadataFile(String uplinkFilePath, TransStatus s)
    {
        Properties p = getUplinkFileMetadataFileContent(s);
        String effectiveMetadataFilename;
        try {
            effectiveMetadataFilename = FileUtil.INSTANCE.getEffectiveMetadataFilename(uplinkFilePath + ".md");
            // The path is stored on the status before the write is attempted, so it stays set even
            // when saving fails.
            s.setMetadataFilePath(effectiveMetadataFilename);
            try (FileOutputStream fos = new FileOutputStream(effectiveMetadataFilename)) {
                p.store(fos, null);
            } catch (IOException ie) {
                Logger.log_e("MetadataFileUtil: Error saving file " + effectiveMetadataFilename + ": " + ie.getLocalizedMessage());
            }
        } catch (IOException e) {
            Logger.log_e("MetadataFileUtil: Error determining effective metadata filename for " + uplinkFilePath + ".md: " + e.getLocalizedMessage());
        }
    }

    /**
     * This method constructs and returns the OrderedProperties object of KEY=Value pairs that are common to metadata file and status
     * information for downlinked files.
     * @param s  The TransStatus object for the status.
     * @return   The OrderedProperties object containing the data.
     */
    private OrderedProperties getGenericDownlinkFileMetadata(TransStatus s)
    {
        OrderedProperties p = new OrderedProperties();
        // A negative generation time means no delivery file has been produced yet and is written
        // as an empty value.
        p.setProperty("delivery.file.generation.time", s.getDeliveryFileGenerationTime() < 0?"":dateFormat.format(new Date(s.getDeliveryFileGenerationTime())));
        String key = "file.transmission.state";
        p.setProperty(key, "Active");
        // Abandoned takes precedence over cancelled when both flags are set.
        if(s.isAbandoned()) {
            if (s.isInactivityTimerExpired())
                p.setProperty(key, "Abandoned(TimedOut)");
            else
                p.setProperty(key, "Abandoned");
        } else if (s.isCancelled()) {
            if (s.isInactivityTimerExpired())
                p.setProperty(key, "Canceled(TimedOut)");
            else
                p.setProperty(key, "Canceled");
        }
        // The order of these checks matters: a size mismatch wins over a checksum failure, and
        // either "Corrupt" or "Complete" replaces an earlier Abandoned or Canceled state.
        if(s.isFileSizeInvalid()) {
            p.setProperty(key, "Corrupt");
            p.setProperty("file.transmission.state.corrupt.reason", "MD/EOF file size: " + Integer.toUnsignedString(s.getFileSize()) + ", received file size: " + Integer.toUnsignedString(s.getReceivedFileSize()));
        } else if(s.isChecksumFailed()) {
            p.setProperty(key, "Corrupt");
            // A missing EOF checksum appears as the text "null"; checksums are shown as
            // eight-digit zero-padded hex.
            p.setProperty("file.transmission.state.corrupt.reason", "EOF checksum: " + (s.getFileChecksumInEof() != null?String.format("0x%08x", s.getFileChecksumInEof()):null) +
                    ", calculated checksum: " + String.format("0x%08x", s.getFileChecksumAsCalculated()));
        } else if (s.getDeliveryCode() == DeliveryCode.DATA_COMPLETE){
            p.setProperty(key, "Complete");
        }
        // Missing names are written as "<unknown>" here, whereas the uplink side uses "unknown".
        p.setProperty("downlink.file.actual", s.getEffectiveDestinationPath() == null?"<unknown>":s.getEffectiveDestinationPath());
        p.setProperty("file.size", Integer.toUnsignedString(s.getFileSize()));
        String sourceEntityId = Long.toUnsignedString(TransIdUtil.INSTANCE.convertEntity(s.getTransID().getSource()));
        p.setProperty("source.entity.id", sourceEntityId);
        String transactionSequenceNumber = Long.toUnsignedString(s.getTransID().getNumber());
        p.setProperty("transaction.sequence.number", transactionSequenceNumber);
        String destinationEntityId = Long.toUnsignedString(TransIdUtil.INSTANCE.convertEntity(s.getLocalEntityID()));
        p.setProperty("destination.entity.id", destinationEntityId);
        p.setProperty("total.unique.bytes.received", Integer.toUnsignedString(s.getBytesTransferred()));
        p.setProperty("transaction.start.time", dateFormat.format(new Date(s.getStartTime())));
        p.setProperty("destination.file.name", (s.getDestinationFile() != null)?s.getDestinationFile():"");
        p.setProperty("source.file.name", (s.getSourceFile() == null)?"<unknown>":s.getSourceFile());
        p.setProperty("transaction.end.time", (s.getFinishTime() == -1)?"":dateFormat.format(new Date(s.getFinishTime())));
        key = "service.class";
        switch(s.getRole()) {
            case CLASS_1_RECEIVER: {
                p.setProperty(key, "1");
                break;
            }
            case CLASS_2_RECEIVER: {
                p.setProperty(key, "2");
                break;
            }
            default: {
                p.setProperty(key, "");
                break;
            }
        }
        p.setProperty("gaps",s.getListOfGaps());
        p.setProperty("temp.file.name", (s.getTempFileName() != null)?s.getTempFileName():"");
        // The "pdus.with.error" key is written only when at least one PDU has an error, so readers
        // must allow for it being absent.
        StringBuilder sb = new StringBuilder();
        String delim = "";
        for(Map.Entry<String, EPduCheckResult> entry : s.getPdusWithErrors().entrySet()) {
            sb.append(delim); // Will be empty first time
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            delim = ","; // All subsequent times will include comma at beginning
        }
        if(sb.length() > 0)
            p.setProperty("pdus.with.error", sb.toString());
        return p;
    }

    /**
     * This method returns the OrderedProperties for an uplink transaction for the metadata file output.
     * @param s  The TransStatus object of the transaction
     * @return  The OrderedProperties object for the transaction
     */
    public OrderedProperties getUplinkFileMetadataFileContent(TransStatus s) {
        OrderedProperties p = getGenericUplinkFileMetadata(s);
        // Requires setMetadataConfigurationLookup to have been called. Each PDU log becomes its
        // own key: a log keyed "3" with entries a and b becomes "pdu.log.3=a,b".
        if(metadataConfigurationLookup.getUplinkMetadataIncludePduLogEnabledProperty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("pdu.log.");
            int origLen = sb.length();
            StringBuilder pduMdSb = new StringBuilder();
            s.getPduLog().forEach((key, pduLog) -> {
                sb.append(key);
                List<String> logEntries = pduLog.getLogEntries();
                String delim = "";
                for(String s1 : logEntries) {
                    pduMdSb.append(delim);
                    pduMdSb.append(s1);
                    delim = ",";
                }
                p.setProperty(sb.toString(), pduMdSb.toString());
                // Both builders are reset after every entry, because the key prefix and the value
                // buffer are reused across iterations.
                sb.setLength(origLen);
                pduMdSb.setLength(0);
            });
        }
        return p;
    }

    /**
     * This method returns the OrderedProperties for a downlink transaction for the metadata file output.
     * @param s  The TransStatus object of the transaction
     * @return  The OrderedProperties object for the transaction
     */
    public OrderedProperties getDownlinkFileMetadataFileContent(TransStatus s)
    {
        OrderedProperties p = getGenericDownlinkFileMetadata(s);
        // This mirrors the uplink PDU-log expansion, but it is gated by the downlink flag.
        if(metadataConfigurationLookup.getDownlinkMetadataIncludePduLogEnabledProperty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("pdu.log.");
            int origLen = sb.length();
            StringBuilder pduMdSb = new StringBuilder();
            s.getPduLog().forEach((key, pduLog) -> {
                sb.append(key);
                List<String> logEntries = pduLog.getLogEntries();
                String delim = "";
                for(String s1 : logEntries) {
                    pduMdSb.append(delim);
                    pduMdSb.append(s1);
                    delim = ",";
                }
                p.setProperty(sb.toString(), pduMdSb.toString());
                sb.setLength(origLen);
                pduMdSb.setLength(0);
            });
        }
        return p;
    }

    /**
     * This method generates the initial metadata file for a downlink transaction and then invokes the product plugin.
     * @param downlinkFilePath   The complete path to the downlinked file.
     * @param s  The TransStatus object of the transaction.
     */
    public void generateInitialDownlinkFileMetadataFile(String downlinkFilePath, TransStatus s)
    {
        Properties p = getDownlinkFileMetadataFileContent(s);
        // Stays null if the effective name cannot be determined; the plugin is still invoked with
        // that null name.
        String effectiveMetadataFilename = null;
        try {
            effectiveMetadataFilename = FileUtil.INSTANCE.getEffectiveMetadataFilename(downlinkFilePath + ".md");
            // generateFinalDownlinkFileMetadataFile later rewrites the file at this stored path,
            // so it must be set here first.
            s.setMetadataFilePath(effectiveMetadataFilename);
            try (FileOutputStream fos = new FileOutputStream(effectiveMetadataFilename)) {
                p.store(fos, null);
            } catch (IOException ie) {
                Logger.log_e("MetadataFileUtil: Error saving file " + effectiveMetadataFilename + ": " + ie.getLocalizedMessage());
            }
        } catch (IOException e) {
            Logger.log_e("MetadataFileUtil: Error determining effective metadata filename for " + downlinkFilePath + ".md: " + e.getLocalizedMessage());
        }
        // Invoke the product plugin
        ProductPluginUtil.INSTANCE.getPlugin().productGeneration(s, effectiveMetadataFilename);
    }

    /**
     * This method re-writes an existing downlink metadata file at the transaction's metadata file path.
     *
     * @param s  TransStatus object of the transmission.
     */
    public void generateFinalDownlinkFileMetadataFile(TransStatus s)
    {
        Properties p = getDownlinkFileMetadataFileContent(s);
        // Relies on the path recorded by generateInitialDownlinkFileMetadataFile, and the whole
        // file is overwritten with freshly built content.
        try (FileOutputStream fos = new FileOutputStream(s.getMetadataFilePath())) {
            p.store(fos, null);
        } catch (IOException ie) {
            Logger.log_e("MetadataFileUtil: Error saving file " + s.getMetadataFilePath() + ": " + ie.getLocalizedMessage());
        }

    }

    /**
     * This method sets the object that provides metadata configuration  parameters for MD files and related uses.
     * @param metadataConfigurationLookup The configuration lookup object
     */
    public void setMetadataConfigurationLookup(IMetadataConfigurationLookup metadataConfigurationLookup) {
        this.metadataConfigurationLookup = metadataConfigurationLookup;
    }

}
