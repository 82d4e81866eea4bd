/*
 * Drives a TestClient acting as entity 24 with PDUs built as sender 23 would build them, covering
 * class 1 and class 2 receipt, lost data, NAKs, faults, filestore requests, reports and cancels.
 * The give helper builds each PDU and then lets the client run. Results are read from the
 * delivered or kept files, the PDUs the client sent (through takeSent), the recorded statuses and
 * indications, and the metadata property files. Each test gets a fresh client in its own temporary
 * directory and the same 1000 bytes from a fixed seed.
 */
package cfdp.engine;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cfdp.engine.ampcs.RequestResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Entity 24 receiving transaction 23:1 from PDUs made here as entity 23 makes them.
 */
class ReceiverTest {
    @TempDir
    Path dir;
    TestClient c;
    byte[] data = new byte[1000];

    @BeforeEach
    void setUp() {
        new Random(1).nextBytes(data);
        c = new TestClient(24, dir, null);
    }

    /**
     * makePDU must be called on each concrete type. The build log is thrown away, and c.run() then
     * lets the client act on the PDU before the test looks at the results.
     */
    private void give(HDR h, Object part) {
        ArrayList<String> log = new ArrayList<>();
        if (part instanceof MD)
            c.give(((MD) part).makePDU(h, log));
        else if (part instanceof FD)
            c.give(((FD) part).makePDU(h, log));
        else if (part instanceof EOF)
            c.give(((EOF) part).makePDU(h, log));
        else if (part instanceof ACK)
            c.give(((ACK) part).makePDU(h, log));
        c.run();
    }

    @Test
    void class1FileWithALostFileDataPduIsKeptIncompleteUnderTheActiveDirectory() throws Exception {
        // The second flag is false in the class 1 tests and true in the class 2 ones.
        HDR h = TestClient.hdr(true, false, 1);
        give(h, TestClient.md("f1", "f1", 1000));
        give(h, TestClient.fd(0, data, 400));
        // Bytes 400 to 800 never arrive, and class 1 has no way to ask for them again.
        give(h, TestClient.fd(800, data, 200));
        give(h, TestClient.eof(ConditionCode.NO_ERROR, data));

        // Nothing appears at the delivery name, while the kept copy under active/ matches the data
        // in its first 400 bytes.
        assertFalse(Files.exists(dir.resolve("f1")));
        byte[] kept = Files.readAllBytes(dir.resolve("active/f1"));
        assertArrayEquals(java.util.Arrays.copyOf(data, 400), java.util.Arrays.copyOf(kept, 400));
        TransStatus last = c.statuses.get(c.statuses.size() - 1);
        assertEquals(DeliveryCode.DATA_INCOMPLETE, last.getDeliveryCode());
        assertEquals("400-800", last.getListOfGaps());
        // Without retransmission, the class 1 transaction is gone once its EOF has been handled.
        assertTrue(c.manager.getListOfTransactions().isEmpty());
    }

    @Test
    void aNameWithRegexCharactersDeliveredTwiceGetsTheNextSuffix() throws Exception {
        // The same name is delivered by two transactions, sequence numbers 1 and 2.
        for (int seq = 1; seq <= 2; seq++) {
            HDR h = TestClient.hdr(true, false, seq);
            give(h, TestClient.md("a(1", "a(1", 1000));
            give(h, TestClient.fd(0, data, 500));
            give(h, TestClient.fd(500, data, 500));
            give(h, TestClient.eof(ConditionCode.NO_ERROR, data));
        }
        // The name contains a parenthesis; the second delivery lands at a(1.1, and each copy has
        // its own .md file.
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("a(1.1")));
        assertTrue(Files.exists(dir.resolve("a(1.md")) && Files.exists(dir.resolve("a(1.1.md")));
    }

    @Test
    void class2LostFileDataIsAskedForByNakAndTheFileDeliveredWithFin() throws Exception {
        HDR h = TestClient.hdr(true, true, 1);
        give(h, TestClient.md("f1", "f1", 1000));
        give(h, TestClient.fd(0, data, 250));
        // Bytes 250 to 500 are missing.
        give(h, TestClient.fd(500, data, 500));
        give(h, TestClient.eof(ConditionCode.NO_ERROR, data));
        List<PDU_AS_STRUCT> sent = c.takeSent();
        // The EOF is answered first with its ACK, then with a NAK that lists only the missing 250
        // to 500.
        assertEquals(FileDirCode.EOF_PDU, sent.get(0).ack.directive_code);
        assertEquals(250, sent.get(1).nak.head.begin);
        assertEquals(500, sent.get(1).nak.head.end);
        assertNull(sent.get(1).nak.head.next);

        // Resending the missing bytes completes the file, and FIN is sent right away.
        give(h, TestClient.fd(250, data, 250));
        FIN fin = c.takeSent().get(0).fin;
        assertEquals(ConditionCode.NO_ERROR, fin.condition_code);
        assertEquals(DeliveryCode.DATA_COMPLETE, fin.delivery_code);
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("f1")));
        ACK ack = new ACK();
        ack.directive_code = FileDirCode.FIN_PDU;
        // The ACK of the FIN is what ends the class 2 transaction as successful.
        give(TestClient.hdr(true, true, 1), ack);
        assertEquals(FinalStatus.FINAL_STATUS_SUCCESSFUL, c.statuses.get(c.statuses.size() - 1).getFinalStatus());
    }

    @Test
    void manyGapsAreSpreadOverSeveralNaksAndTheNakLimitIsAFault() {
        c.mib.setParameter("nak_limit", "1");
        HDR h = TestClient.hdr(true, true, 1);
        give(h, TestClient.md("f1", "f1", 1000));
        for (int i = 0; i < 60; i++)
            give(h, TestClient.fd(2 * i, data, 1));
        give(h, TestClient.eof(ConditionCode.NO_ERROR, data));
        List<PDU_AS_STRUCT> sent = c.takeSent();
        // The first NAK's gaps begin at 1, 3 and so on up to 99, which is 50 gaps. The second NAK
        // starts at 101 and runs to the end of scope, 1000.
        assertEquals(3, sent.size());  // ACK(EOF), then 61 gaps in two NAKs of at most 50
        assertEquals(1, sent.get(1).nak.head.begin);
        assertEquals(101, sent.get(2).nak.head.begin);
        assertEquals(1000, sent.get(2).nak.end_of_scope);

        // Moving the client's clock on by 15 and running lets the pending NAK come due again; with
        // nak_limit 1 that is a fault, so FIN reports NAK_LIMIT_REACHED.
        c.advance(15);
        c.run();
        assertEquals(ConditionCode.NAK_LIMIT_REACHED, c.takeSent().get(0).fin.condition_code);
    }

    @Test
    void dataPastTheEofSizeIsTheFileSizeFault() {
        HDR h = TestClient.hdr(true, false, 1);
        give(h, TestClient.md("f1", "f1", 1000));
        give(h, TestClient.fd(0, data, 500));
        give(h, TestClient.fd(500, data, 500));
        EOF eof = TestClient.eof(ConditionCode.NO_ERROR, data);
        // The EOF claims 900 bytes while 1000 have already arrived.
        eof.fileSize = 900;
        give(h, eof);
        // Machine.last_condition_code is static, so it holds whatever the latest transaction in
        // this JVM set.
        assertEquals(ConditionCode.FILE_SIZE_ERROR, Machine.last_condition_code);
        assertTrue(c.statuses.get(c.statuses.size() - 1).isFileSizeInvalid());
    }

    @Test
    void aChecksumMismatchIsAFaultOnlyWhenValidationIsEnabled() throws Exception {
        for (boolean validate : new boolean[] { false, true }) {
            // A fresh client in its own subdirectory for each setting, so the two runs share no
            // files.
            c = new TestClient(24, dir.resolve("v" + validate), null, validate);
            HDR h = TestClient.hdr(true, false, 1);
            give(h, TestClient.md("f1", "f1", 1000));
            give(h, TestClient.fd(0, data, 500));
        give(h, TestClient.fd(500, data, 500));
            EOF eof = TestClient.eof(ConditionCode.NO_ERROR, data);
            // The checksum is off by one, so it never matches the data.
            eof.file_checksum++;
            give(h, eof);
            TransStatus last = c.statuses.get(c.statuses.size() - 1);
            assertTrue(last.isChecksumFailed());
            // The mismatch is always flagged, but only with validation does it become the
            // condition code and keep the file from being delivered.
            assertEquals(validate ? ConditionCode.FILE_CHECKSUM_FAILURE : ConditionCode.NO_ERROR, last.getConditionCode());
            assertEquals(!validate, Files.exists(dir.resolve("v" + validate).resolve("f1")));
        }
    }

    @Test
    void theMdsFilestoreRequestsRunAfterDeliveryAndTheirResponsesGoInFin() throws Exception {
        MD md = TestClient.md("f1", "f1", 1000);
        // The four requests run in order: create d1, move the delivered f1 to d1/f2, delete a path
        // containing "..", and append d1/f2 to head. The rename succeeding shows the requests run
        // after delivery.
        md.filestore_requests.add(FilestoreRequest.create(FilestoreRequest.Action.CREATE_DIR, dir + "/d1", null));
        md.filestore_requests.add(FilestoreRequest.create(FilestoreRequest.Action.RENAME_FILE, dir + "/f1", dir + "/d1/f2"));
        md.filestore_requests.add(FilestoreRequest.create(FilestoreRequest.Action.DELETE_FILE, "../f1", null));
        md.filestore_requests.add(FilestoreRequest.create(FilestoreRequest.Action.APPEND_FILE, dir + "/head", dir + "/d1/f2"));
        Files.write(dir.resolve("head"), new byte[] { 7 });
        HDR h = TestClient.hdr(true, true, 1);
        give(h, md);
        give(h, TestClient.fd(0, data, 500));
        give(h, TestClient.fd(500, data, 500));
        give(h, TestClient.eof(ConditionCode.NO_ERROR, data));

        // Index 1, because the EOF's ACK is sent first.
        List<FilestoreResponse> responses = c.takeSent().get(1).fin.responses;
        assertEquals(FilestoreResponse.Status.SUCCESSFUL, responses.get(0).getResult());
        assertEquals(FilestoreResponse.Status.SUCCESSFUL, responses.get(1).getResult());
        // The path with ".." is refused as NOT_ALLOWED, and the request after it still runs.
        assertEquals(FilestoreResponse.Status.NOT_ALLOWED, responses.get(2).getResult());
        assertEquals(dir + "/d1/f2", responses.get(1).getRequest().getSecondPath());
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("d1/f2")));
        assertEquals(FilestoreResponse.Status.SUCCESSFUL, responses.get(3).getResult());
        // head started with 1 byte and gains the 1000 bytes of d1/f2.
        assertEquals(1 + data.length, Files.size(dir.resolve("head"))); // the second file appended to the first
    }

    /**
     * Loads a properties file; the reader is closed even if loading throws.
     */
    private Properties load(Path path) throws Exception {
        Properties p = new Properties();
        try (java.io.Reader r = Files.newBufferedReader(path)) {
            p.load(r);
        }
        return p;
    }

    @Test
    void reportsAndTheMetadataFileOfADeliveredDownlink() throws Exception {
        HDR h = TestClient.hdr(true, false, 1);
        give(h, TestClient.md("f1", "f1", 1000));
        give(h, TestClient.fd(0, data, 500));
        // While the transaction is live, the report is keyed by "23:1" and counts the 500 bytes of
        // the first file data PDU.
        Request report = c.request(RequestType.REQ_REPORT, RequestScope.ALL);
        assertEquals("500", report.resultRef.getLiveTransactionsReportMap().get("23:1").getProperty("total.unique.bytes.received"));

        // A forced generate writes what has arrived so far under active/ with its .md file and
        // raises the downlink indication, while the transaction keeps running.
        Request force = c.request(RequestType.REQ_FORCE_GENERATE, RequestScope.TRANSACTION);
        assertEquals(1, force.resultRef.getTransIdsActionSuccessfullyApplied().size());
        assertEquals(500, Files.size(dir.resolve("active/f1")));
        assertTrue(Files.exists(dir.resolve("active/f1.md")));
        assertTrue(c.indications.contains(IndicationType.IND_FILE_DOWNLINKED));

        give(h, TestClient.fd(500, data, 500));
        give(h, TestClient.eof(ConditionCode.NO_ERROR, data));
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("f1")));
        // The later full delivery still lands at f1, not f1.1, so the forced partial does not take
        // the delivery name.
        assertFalse(Files.exists(dir.resolve("f1.1")));
        Properties md = load(dir.resolve("f1.md"));
        assertEquals("Complete", md.getProperty("file.transmission.state"));
        assertEquals("1000", md.getProperty("file.size"));
        report = c.request(RequestType.REQ_REPORT, RequestScope.ALL);
        assertTrue(report.resultRef.getLiveTransactionsReportMap().isEmpty());
        // Once finished, the transaction moves from the live map to the finished map.
        assertEquals("1", report.resultRef.getFinishedTransactionsReportMap().get("23:1").getProperty("service.class"));
    }

    @Test
    void aClass2ReceiverThatCancelsKeepsThePartialFileAndSaysSoInFin() throws Exception {
        HDR h = TestClient.hdr(true, true, 1);
        give(h, TestClient.md("f1", "f1", 1000));
        give(h, TestClient.fd(0, data, 500));
        // A cancel from the receiver side sends FIN at once, saying the partial file is retained.
        c.request(RequestType.REQ_CANCEL, RequestScope.TRANSACTION);
        FIN fin = c.takeSent().get(0).fin;
        assertEquals(ConditionCode.CANCEL_REQUEST_RECEIVED, fin.condition_code);
        assertEquals(FileStatus.RETAINED_IN_FILESTORE, fin.file_status);
        ACK ack = new ACK();
        ack.directive_code = FileDirCode.FIN_PDU;
        give(TestClient.hdr(true, true, 1), ack);
        // Even after the ACK of the FIN, the 500 received bytes stay under active/.
        assertEquals(500, Files.size(dir.resolve("active/f1")));
    }

    @Test
    void theMetadataFileOfACancelledDownlink() throws Exception {
        HDR h = TestClient.hdr(true, false, 1);
        give(h, TestClient.md("f1", "f1", 1000));
        give(h, TestClient.fd(0, data, 500));
        // An EOF carrying the cancel condition ends the class 1 receiver, and its metadata file
        // under active/ records the transfer as Canceled.
        give(h, TestClient.eof(ConditionCode.CANCEL_REQUEST_RECEIVED, data));
        assertEquals("Canceled", load(dir.resolve("active/f1.md")).getProperty("file.transmission.state"));
        assertEquals(ConditionCode.CANCEL_REQUEST_RECEIVED, Machine.last_condition_code);
    }
}
