/*
 * Runs one engine inside the test JVM through a single object that serves as its client, comm
 * link, clock and user. The constructor clears the engine's static state and points the file
 * directories at the test's folder, then creates the manager, handing it this object. Tests queue
 * puts, requests and incoming PDUs, and run or advance drive the manager's cycles. Whatever the
 * engine sends piles up raw in sent until takeSent decodes and clears it. Indications and their
 * statuses are recorded side by side.
 */
package cfdp.engine;

import cfdp.client.DefaultFilestore;
import cfdp.client.MyFilestoreRequestHandler;
import cfdp.test.TestMIB;
import cfdp.engine.ampcs.FileUtil;
import cfdp.engine.ampcs.IDirectoriesConfigurationLookup;
import cfdp.engine.ampcs.PduLog;
import cfdp.engine.ampcs.RequestResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * One engine in this JVM, joined as the programs join it (the client's filestore, request handler
 * and MIB), with a comm link that keeps what it sends, a clock the test moves, and a user that
 * keeps the indications.
 */
class TestClient implements Client, CommLink, Clock, User {
    final TestMIB mib;
    final DefaultFilestore filestore = new DefaultFilestore();
    final MyFilestoreRequestHandler handler = new MyFilestoreRequestHandler(filestore);
    /**
     * Raw bytes of every PDU passed to send, in order; takeSent empties it.
     */
    final List<byte[]> sent = new ArrayList<>();
    /**
     * indications and statuses grow together, one entry per indication, so equal indexes belong to
     * the same call.
     */
    final List<IndicationType> indications = new ArrayList<>();
    final List<TransStatus> statuses = new ArrayList<>();
    final DefaultManager manager;
    String restoreDir;
    final boolean validateChecksum;
    /**
     * In milliseconds; only advance moves it, so timers fire only when a test asks.
     */
    long now = 1_000_000;

    TestClient(int id) {
        this(id, Path.of("target"), null);
    }

    TestClient(int id, Path dir, String restoreDir) {
        this(id, dir, restoreDir, false);
    }

    /** Files are sent from, and delivered to, dir. */
    TestClient(int id, Path dir, String restoreDir, boolean validateChecksum) {
        // the engine is static: start each test afresh
        for (TransID t : DefaultManager.getTransactionList())
            DefaultManager.remove(DefaultManager.get_this_trans(t));
        // Misc.state, Machine.last_condition_code and the transaction list are static, so a
        // leftover from an earlier test would otherwise leak into this one.
        Misc.state = new Misc();
        Machine.last_condition_code = ConditionCode.NO_ERROR;
        cfdp.engine.Services.setUp();
        // Finished downlink and uplink both use dir, so a file is read from and written to the
        // same folder; active and tmp are subfolders of it.
        FileUtil.INSTANCE.setTopLevelDirectoriesConfigurationLookup(new IDirectoriesConfigurationLookup() {
            public String getFinishedDownlinkFilesTopLevelDirectory() { return dir.toString(); }
            public String getActiveDownlinkFilesTopLevelDirectory() { return dir.resolve("active").toString(); }
            public String getUnknownDestinationFilenameDownlinkFilesSubdirectory() { return "unknown"; }
            public String getUplinkFilesTopLevelDirectory() { return dir.toString(); }
            public String getTemporaryFilesDirectory() { return dir.resolve("tmp").toString(); }
        });
        this.restoreDir = restoreDir;
        this.validateChecksum = validateChecksum;
        // The MIB is built before createManager receives this client, whose getMIB returns it.
        mib = new TestMIB(ID.create(id));
        manager = (DefaultManager) Engine.createManager(ID.create(id), this);
    }

    /** Runs the engine's cycles until it sends nothing more. */
    void run() {
        // The bound of 100000 cycles stops a run that keeps sending. At least four cycles always
        // run, since the check only counts from i = 3; after that, the first cycle that adds
        // nothing to sent ends the loop.
        for (int i = 0; i < 100000; i++) {
            int before = sent.size();
            manager.cycle();
            if (sent.size() == before && i > 2)
                break;
        }
    }

    /** Moves the clock on and cycles once. */
    void advance(int seconds) {
        // Multiplying by 1000L keeps the product in long. Only one cycle runs, so whatever a fired
        // timer sends shows up without any later work being done.
        now += seconds * 1000L;
        manager.cycle();
    }

    /** The header of a PDU of transaction 23:seq, whose sender is 23 and receiver 24. */
    static HDR hdr(boolean toReceiver, boolean acknowledged, int seq) {
        HDR hdr = new HDR();
        hdr.direction = toReceiver ? PDUDirection.TOWARD_RECEIVER : PDUDirection.TOWARD_SENDER;
        hdr.mode = acknowledged ? PDUMode.ACK_MODE : PDUMode.UNACK_MODE;
        // The sequence number seq goes into a transaction of source 23, matching the transaction a
        // put from entity 23 creates.
        hdr.transID = TransID.create(ID.create(23), seq, 4);
        hdr.dest_id = ID.create(24);
        return hdr;
    }

    /**
     * Both names are set as plain strings and as the LVs built from them.
     */
    static MD md(String source, String dest, int size) {
        MD md = new MD();
        md.file_transfer = true;
        md.fileSize = size;
        md.source_file_name = source;
        md.dest_file_name = dest;
        md.source_lv = Translation.get().makeLV(source);
        md.dest_lv = Translation.get().makeLV(dest);
        return md;
    }

    static FD fd(int offset, byte[] data, int length) {
        FD fd = new FD();
        fd.offset = offset;
        // Copies length bytes from offset. copyOfRange pads with zeros past the end of data and
        // throws if offset is beyond it.
        fd.buffer = java.util.Arrays.copyOfRange(data, offset, offset + length);
        fd.buffer_length = length;
        return fd;
    }

    static EOF eof(ConditionCode code, byte[] data) {
        EOF eof = new EOF();
        eof.condition_code = code;
        eof.fileSize = data.length;
        // The checksum and size cover all of data, as for a whole file.
        eof.file_checksum = ChecksumAlgorithm.CFDP.update(0, 0, data, data.length);
        return eof;
    }

    /** A put of dir/f1 to entity 24; nothing is sent before the next cycle. */
    Request put(boolean acknowledged) {
        return put(acknowledged, "f1");
    }

    /**
     * The destination name is always f1, whatever the source. The request is only queued; nothing
     * runs until a cycle.
     */
    Request put(boolean acknowledged, String source) {
        Request r = new Request();
        r.type = RequestType.REQ_PUT;
        r.put.dest_id = ID.create(24);
        r.put.source_file_name = source;
        r.put.dest_file_name = "f1";
        r.put.file_transfer = true;
        r.put.ack_required = acknowledged;
        r.resultRef = new RequestResult();
        manager.giveRequest(r);
        return r;
    }

    Request request(RequestType type, RequestScope scope) {
        Request r = new Request();
        r.type = type;
        r.scope = scope;
        // Every request targets 23:1, the first put's transaction. It only matters when the scope
        // is TRANSACTION.
        r.transID = TransID.create(ID.create(23), 1);
        r.resultRef = new RequestResult();
        manager.giveRequest(r);
        // The engine is run before returning, so the caller sees the request's effect.
        run();
        return r;
    }

    void give(PDU pdu) {
        manager.givePDU(new Data(pdu.content));
    }

    /** The PDUs sent so far, decoded, and forgotten. */
    List<PDU_AS_STRUCT> takeSent() {
        List<PDU_AS_STRUCT> list = new ArrayList<>();
        for (byte[] b : sent) {
            PDU pdu = new PDU();
            pdu.content = b;
            PDU_AS_STRUCT p = new PDU_AS_STRUCT();
            // A fresh, separate log is passed, so decoding leaves nothing in the engine's PDU log.
            pdu_c.pdu__convert_pdu_to_struct(pdu, p, new PduLog(new ArrayList<>(), true));
            list.add(p);
        }
        // Clearing makes the next takeSent return only what is sent after this call.
        sent.clear();
        return list;
    }

    @Override public CommLink getCommLink() { return this; }
    @Override public Filestore getFilestore() { return filestore; }
    @Override public MIB getMIB() { return mib; }
    @Override public User getUser() { return this; }
    @Override public FilestoreRequestHandler getRequestHandler() { return handler; }
    @Override public Clock getClock() { return this; }
    @Override public String getRestoreDir() { return restoreDir; }
    /**
     * Always reports success and ignores the given MIB.
     */
    @Override public boolean restore(MIB m) { return true; }
    @Override public ChecksumAlgorithm getEofPduChecksumAlgorithm() { return ChecksumAlgorithm.CFDP; }
    @Override public boolean getEofPduChecksumValidationEnabled() { return validateChecksum; }

    /**
     * open and ready always say yes, so the link never holds PDUs back; only the uplink requests
     * do.
     */
    @Override public boolean open(ID partner_id) { return true; }
    @Override public boolean ready(PDUType pdu_type, TransID trans_id, ID partner_id) { return true; }
    /**
     * Stores the PDU's bytes instead of transmitting them.
     */
    @Override public void send(TransID trans, ID partner_id, Data pdu) { sent.add(pdu.get()); }

    @Override public long now_ms() { return now; }

    @Override public void indication(IndicationType type, TransStatus status, RequestResult resultRef) {
        indications.add(type);
        statuses.add(status);
    }
    /**
     * Returning false for every subject turns off the engine's subject-filtered output.
     */
    @Override public boolean ofInterest(Subject subject) { return false; }
    @Override public void debug(String s) { }
    @Override public void info(String message) { }
    @Override public void warning(String s) { }
    @Override public void error(String msg) { }
    @Override public void pdu(TransStatus status, boolean incomingPdu, String pduId, PduLog pduLog, long sessionId, String host) { }
}
