/*
 * Installs the engine's pluggable services into their utility singletons and defines three of them
 * here. StatManager keeps every counter and per-transaction value as text in one Properties table,
 * which save and restore write to and read from a file. History keeps a bounded queue of finished
 * statuses and turns the matching ones into uplink or downlink reports. Directories roots every
 * path at the working directory. The sequence number generator draws on Misc.state, so its
 * numbering follows whatever state was saved or restored.
 */
package cfdp.engine;

import cfdp.engine.ampcs.FileUtil;
import cfdp.engine.ampcs.FinishedTransactionsHistoryUtil;
import cfdp.engine.ampcs.IDirectoriesConfigurationLookup;
import cfdp.engine.ampcs.IFinishedTransactionsHistory;
import cfdp.engine.ampcs.IMetadataConfigurationLookup;
import cfdp.engine.ampcs.IStatManager;
import cfdp.engine.ampcs.MetadataFileUtil;
import cfdp.engine.ampcs.OrderedProperties;
import cfdp.engine.ampcs.ProductPluginUtil;
import cfdp.engine.ampcs.StatUtil;
import cfdp.engine.ampcs.TransIdUtil;
import cfdp.engine.ampcs.TransactionSequenceNumbersGenerationUtil;
import cfdp.stubs.LoggingProductPlugin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * The six services that the engine's utilities hand out; each program sets them up once, before
 * it creates its manager.
 */
public class Services {

    /**
     * Builds a new object for each service; the metadata lookup answers false to both the uplink
     * and the downlink PDU-log question.
     */
    public static void setUp() {
        StatUtil.INSTANCE.setStatManager(new StatManager());
        FinishedTransactionsHistoryUtil.INSTANCE.setRemovedTransactionsHistory(new History());
        FileUtil.INSTANCE.setTopLevelDirectoriesConfigurationLookup(new Directories());
        MetadataFileUtil.INSTANCE.setMetadataConfigurationLookup(new IMetadataConfigurationLookup() {
            @Override public boolean getDownlinkMetadataIncludePduLogEnabledProperty() { return false; }
            @Override public boolean getUplinkMetadataIncludePduLogEnabledProperty() { return false; }
        });
        // Misc.state is saved and restored with the machines, so the numbers carry on after a restore.
        TransactionSequenceNumbersGenerationUtil.INSTANCE.setGenerator(() -> Misc.state.next_trans_seq_num++);
        ProductPluginUtil.INSTANCE.setPlugin(new LoggingProductPlugin());
    }

    /**
     * Counters and per-transaction states, all kept as properties ("sent.eof.pdus",
     * "transaction.23:5.timer", ...), so that save and restore are a store and a load.
     */
    static class StatManager implements IStatManager {
        /**
         * Holds every value as a string. Counters are parsed and rewritten on each change, and
         * per-transaction keys share the prefix "transaction.<id>." so forget can drop them
         * together.
         */
        private final Properties values = new Properties();

        /**
         * Reads the current value, treating a missing key as 0, adds the amount and stores the sum
         * back as text. For example, count("files", 1) twice from empty leaves "2". Being
         * synchronized keeps two concurrent count calls from losing an increment.
         */
        private synchronized void count(String key, long amount) {
            values.setProperty(key, Long.toString(Long.parseLong(values.getProperty(key, "0")) + amount));
        }

        /**
         * Stores String.valueOf(value), so a Boolean becomes "true" or "false" and a null becomes
         * "null".
         */
        private void set(TransID t, String key, Object value) {
            values.setProperty("transaction." + t + "." + key, String.valueOf(value));
        }

        /**
         * Each sent PDU bumps two totals for its kind. For example, two 24-byte EOF PDUs give
         * sent.eof.pdus 2 and sent.eof.bytes 48.
         */
        private void sent(String kind, int pduSize) {
            count("sent." + kind + ".pdus", 1);
            count("sent." + kind + ".bytes", pduSize);
        }

        /**
         * Removes every key under this transaction's prefix, including the downlinked byte counter
         * that count keeps. The trailing dot stops one transaction's prefix from matching a longer
         * ID that merely begins with the same text.
         */
        private void forget(TransID t) {
            values.keySet().removeIf(k -> ((String) k).startsWith("transaction." + t + "."));
        }

        /**
         * These flags overwrite the transaction's latest value; nothing is counted.
         */
        @Override public void setTimerState(TransID t, boolean on) { set(t, "timer", on); }
        @Override public void setAckPduQueued(TransID t, boolean queued) { set(t, "ack.queued", queued); }
        @Override public void setEofPduQueued(TransID t, boolean queued) { set(t, "eof.queued", queued); }
        @Override public void setMetadataPduQueued(TransID t, boolean queued) { set(t, "metadata.queued", queued); }
        @Override public void setNakPduQueued(TransID t, boolean queued) { set(t, "nak.queued", queued); }
        @Override public void setFinishedPduQueued(TransID t, boolean queued) { set(t, "fin.queued", queued); }

        /**
         * Sent-PDU totals are kept per kind across all transactions, not per transaction.
         */
        @Override public void sentAckPdu(TransID t, int pduSize) { sent("ack", pduSize); }
        @Override public void sentEofPdu(TransID t, int pduSize) { sent("eof", pduSize); }
        @Override public void sentMetadataPdu(TransID t, int pduSize) { sent("metadata", pduSize); }
        @Override public void sentNakPdu(TransID t, int pduSize) { sent("nak", pduSize); }
        @Override public void sentFinishedPdu(TransID t, int pduSize) { sent("fin", pduSize); }

        /**
         * Besides the totals, remembers the offset of the transaction's latest file data PDU.
         */
        @Override
        public void sentFileDataPdu(TransID t, int offset, int pduSize) {
            sent("filedata", pduSize);
            set(t, "filedata.offset", offset);
        }

        @Override
        public void newUplinkTransaction(TransID t, ID destEid, boolean closureRequested, long startTime) {
            count("uplink.transactions.new", 1);
            set(t, "destination", destEid);
            set(t, "closure.requested", closureRequested);
            set(t, "start.time", startTime);
        }

        @Override
        public void newDownlinkTransaction(TransID t, ID sourceEid, boolean closureRequested) {
            count("downlink.transactions.new", 1);
            set(t, "source", sourceEid);
            set(t, "closure.requested", closureRequested);
        }

        /**
         * The running new and deleted counters survive, while every per-transaction entry is
         * dropped.
         */
        @Override
        public void deleteUplinkTransaction(TransID t) {
            count("uplink.transactions.deleted", 1);
            forget(t);
        }

        @Override
        public void deleteDownlinkTransaction(TransID t) {
            count("downlink.transactions.deleted", 1);
            forget(t);
        }

        @Override
        public void receivedPdu(long pduTime) {
            count("received.pdus", 1);
            values.setProperty("received.last", Long.toString(pduTime));
        }

        /**
         * The files counter grows on every call, so a size determined twice for one transaction
         * counts twice.
         */
        @Override
        public void determinedFileSize(TransID t, long fileSize) {
            count("files", 1);
            set(t, "file.size", fileSize);
        }

        /**
         * Adds to an overall total and to a per-transaction total; the per-transaction total goes
         * when the transaction is forgotten.
         */
        @Override
        public void downlinkedFileData(TransID t, int dataLength) {
            count("downlinked.bytes", dataLength);
            count("transaction." + t + ".downlinked.bytes", dataLength);
        }

        /**
         * The flag keeps only the last outcome, while failures accumulate.
         */
        @Override
        public void filestoreAccessOk(boolean accessOk) {
            values.setProperty("filestore.access.ok", Boolean.toString(accessOk));
            if (!accessOk)
                count("filestore.access.failures", 1);
        }

        @Override
        public void setStateSaveTime(long stateSaveTime) {
            values.setProperty("state.save.time", Long.toString(stateSaveTime));
        }

        /**
         * An IOException is logged, not thrown.
         */
        @Override
        public synchronized void save(String saveFilename) {
            try (OutputStream out = new FileOutputStream(saveFilename)) {
                values.store(out, "CFDP statistics");
            } catch (IOException e) {
                Logger.log_w("statistics not saved to %s: %s\n", saveFilename, e);
            }
        }

        /**
         * Loads into a separate table first, so a missing or unreadable file leaves the current
         * values untouched; only a completed load replaces them.
         */
        @Override
        public synchronized void restore(String restoreFilename) {
            Properties saved = new Properties();
            try (InputStream in = new FileInputStream(restoreFilename)) {
                saved.load(in);
            } catch (IOException e) {
                Logger.log_w("statistics not restored from %s: %s\n", restoreFilename, e);
                return;
            }
            values.clear();
            values.putAll(saved);
        }
    }

    /**
     * The most recent finished transactions, for the reports of finished transactions.
     */
    static class History implements IFinishedTransactionsHistory {
        /**
         * Once 100 statuses are held, each new one pushes out the oldest.
         */
        private static final int SIZE = 100;
        private final Deque<TransStatus> finished = new ArrayDeque<>();

        /**
         * With 100 held, adding a 101st drops the first one added, so the deque keeps the newest
         * statuses in finishing order.
         */
        @Override
        public synchronized void addFinishedTransaction(TransStatus transStatus) {
            if (finished.size() == SIZE)
                finished.removeFirst();
            finished.addLast(transStatus);
        }

        /**
         * Adds one report per matching status, keyed by the transaction ID's text; receivers get a
         * downlink report and senders an uplink one. An ID already in the map has its report
         * overwritten.
         */
        private synchronized void populate(Map<String, OrderedProperties> map, Predicate<TransStatus> match) {
            for (TransStatus s : finished) {
                if (match.test(s)) {
                    map.put(TransIdUtil.INSTANCE.toString(s.getTransID()), s.getRole().isReceiver()
                        ? MetadataFileUtil.INSTANCE.getDownlinkReport(s)
                        : MetadataFileUtil.INSTANCE.getUplinkReport(s));
                }
            }
        }

        @Override
        public void populateAllFinishedTransactions(Map<String, OrderedProperties> map) {
            populate(map, s -> true);
        }

        @Override
        public void populateMatchingServiceClassFinishedTransactions(Map<String, OrderedProperties> map,
                byte serviceClass) {
            // Matches on the role's name, so serviceClass 2 selects CLASS_2_SENDER and
            // CLASS_2_RECEIVER; ROLE_UNDEFINED never matches.
            populate(map, s -> s.getRole().name().startsWith("CLASS_" + serviceClass + "_"));
        }

        @Override
        public void populateMatchingRemoteEntityFinishedTransactions(Map<String, OrderedProperties> map, ID remoteEntityId) {
            populate(map, s -> remoteEntityId.equals(s.getPartnerID()));
        }

        @Override
        public void populateMatchingSpecificFinishedTransactions(Map<String, OrderedProperties> map, TransID transId) {
            populate(map, s -> transId.equals(s.getTransID()));
        }
    }

    /**
     * Files are read from, delivered to, and made (temporary files) in the working directory, as
     * an absolute path: a file to send (a directory listing or a status report that MyUser writes
     * to a temporary file) must be inside the uplink directory. Kept partial files and
     * force-generated products go to its "active" folder.
     */
    static class Directories implements IDirectoriesConfigurationLookup {
        /**
         * Resolved once, when the object is built; every path below starts from it.
         */
        private final String here = Paths.get("").toAbsolutePath().toString();

        @Override public String getFinishedDownlinkFilesTopLevelDirectory() { return here; }
        @Override public String getActiveDownlinkFilesTopLevelDirectory() { return Paths.get(here, "active").toString(); }
        /**
         * Only a subdirectory name, not a full path.
         */
        @Override public String getUnknownDestinationFilenameDownlinkFilesSubdirectory() { return "unknown"; }
        @Override public String getUplinkFilesTopLevelDirectory() { return here; }
        @Override public String getTemporaryFilesDirectory() { return here; }
    }
}
