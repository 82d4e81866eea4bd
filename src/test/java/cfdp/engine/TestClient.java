package cfdp.engine;

import cfdp.client.DefaultFilestore;
import cfdp.client.MyFilestoreRequestHandler;
import cfdp.client.MyMIB;
import cfdp.engine.ampcs.PduLog;
import cfdp.engine.ampcs.RequestResult;

import java.util.ArrayList;
import java.util.List;

/**
 * One engine in this JVM, joined as the programs join it (the client's filestore, request handler
 * and MIB), with a comm link that keeps what it sends, a clock the test moves, and a user that
 * keeps the indications.
 */
class TestClient implements Client, CommLink, Clock, User {
    final MyMIB mib;
    final DefaultFilestore filestore = new DefaultFilestore();
    final MyFilestoreRequestHandler handler = new MyFilestoreRequestHandler(filestore);
    final List<byte[]> sent = new ArrayList<>();
    final List<IndicationType> indications = new ArrayList<>();
    final List<TransStatus> statuses = new ArrayList<>();
    final DefaultManager manager;
    String restoreDir;
    boolean validateChecksum;
    long now = 1_000_000;

    TestClient(int id) {
        this(id, null);
    }

    TestClient(int id, String restoreDir) {
        cfdp.engine.Services.setUp();
        this.restoreDir = restoreDir;
        mib = new MyMIB(ID.create(id));
        manager = (DefaultManager) Engine.createManager(ID.create(id), this);
    }

    /** Runs the engine's cycles until it sends nothing more. */
    void run() {
        for (int i = 0; i < 100000; i++) {
            int before = sent.size();
            manager.cycle();
            if (sent.size() == before && i > 2)
                break;
        }
    }

    /** Moves the clock on and cycles once. */
    void advance(int seconds) {
        now += seconds * 1000L;
        manager.cycle();
    }

    @Override public CommLink getCommLink() { return this; }
    @Override public Filestore getFilestore() { return filestore; }
    @Override public MIB getMIB() { return mib; }
    @Override public User getUser() { return this; }
    @Override public FilestoreRequestHandler getRequestHandler() { return handler; }
    @Override public Clock getClock() { return this; }
    @Override public String getRestoreDir() { return restoreDir; }
    @Override public boolean restore(MIB m) { return true; }
    @Override public ChecksumAlgorithm getEofPduChecksumAlgorithm() { return ChecksumAlgorithm.CFDP; }
    @Override public boolean getEofPduChecksumValidationEnabled() { return validateChecksum; }

    @Override public boolean open(ID partner_id) { return true; }
    @Override public boolean ready(PDUType pdu_type, TransID trans_id, ID partner_id) { return true; }
    @Override public void send(TransID trans, ID partner_id, Data pdu) { sent.add(pdu.get()); }

    @Override public long now_ms() { return now; }

    @Override public void indication(IndicationType type, TransStatus status, RequestResult resultRef) {
        indications.add(type);
        statuses.add(status);
    }
    @Override public boolean ofInterest(Subject subject) { return false; }
    @Override public void debug(String s) { }
    @Override public void info(String message) { }
    @Override public void warning(String s) { }
    @Override public void error(String msg) { }
    @Override public void pdu(TransStatus status, boolean outbound, String notSure, PduLog pduLog, long bytesSent, String pduType) { }
}
