/*
 * Drives an acknowledged and an unacknowledged sender of a 1000-byte file through the engine, with
 * this test playing the receiver. kinds turns the decoded sent PDUs into one short string so that
 * a whole exchange can be compared at once. answer builds an ACK or a FIN toward the sender, feeds
 * it in and runs the engine. The tests cover the ACK timer, NAK retransmission, the positive ACK
 * limit fault, and where source files may be read from.
 */
package cfdp.engine;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Entity 23 sending dir/f1 (1000 bytes, four file data PDUs) to 24, whose answers are made here.
 */
class SenderTest {
    @TempDir
    Path dir;
    TestClient c;
    byte[] data = new byte[1000];

    @BeforeEach
    void setUp() throws Exception {
        // A fixed seed gives the same 1000 non-zero bytes on every run, so the checksum check
        // compares against real content.
        new Random(3).nextBytes(data);
        Files.write(dir.resolve("f1"), data);
        c = new TestClient(23, dir, null);
    }

    /**
     * Each file data PDU shows as FD plus its offset, and each directive as its name without _PDU.
     * An ACK also shows the directive it acknowledges, as in "ACK(FIN)".
     */
    private static String kinds(List<PDU_AS_STRUCT> pdus) {
        StringBuilder sb = new StringBuilder();
        for (PDU_AS_STRUCT p : pdus)
            sb.append(p.is_this_a_file_data_pdu ? "FD" + p.fd.offset : p.dir_code.name().replace("_PDU", ""))
                    .append(p.ack != null ? "(" + p.ack.directive_code.name().replace("_PDU", "") + ")" : "")
                    .append(' ');
        return sb.toString().trim();
    }

    /**
     * condition is used only for a FIN; an ACK gets just its directive code.
     */
    private void answer(FileDirCode code, ConditionCode condition) {
        HDR h = TestClient.hdr(false, true, 1);
        ArrayList<String> log = new ArrayList<>();
        if (code == FileDirCode.FIN_PDU) {
            FIN fin = new FIN();
            fin.condition_code = condition;
            c.give(fin.makePDU(h, log));
        } else {
            ACK ack = new ACK();
            ack.directive_code = code;
            c.give(ack.makePDU(h, log));
        }
        c.run();
    }

    @Test
    void class2SenderResendsEofOnTheAckTimerAndNakedDataBeforeEndingWithFin() {
        c.put(true);
        c.run();
        assertEquals("MD FD0 FD250 FD500 FD750 EOF", kinds(c.takeSent()));
        // The engine's own checksum must equal the CFDP checksum over all 1000 bytes, started from
        // 0.
        assertEquals(ChecksumAlgorithm.CFDP.update(0, 0, data, 1000), c.manager.getStatus(
                TransID.create(ID.create(23), 1)).getFileChecksumAsCalculated());

        // Fifteen seconds on the test clock is enough to expire the EOF's ACK timer, and the
        // single cycle that advance runs resends only the EOF.
        c.advance(15);
        c.run();
        assertEquals("EOF", kinds(c.takeSent()));
        assertTrue(c.indications.contains(IndicationType.IND_ACK_TIMER_EXPIRED));

        // From here on the EOF is acknowledged, so it is not resent again.
        answer(FileDirCode.EOF_PDU, ConditionCode.NO_ERROR);
        NAK nak = new NAK(SenderOrReceiver.I_AM_A_RECEIVER);
        nak.end_of_scope = 1000;
        nak.head = new MyGap();
        nak.head.begin = 250;
        nak.head.end = 500;
        c.give(nak.makePDU(TestClient.hdr(false, true, 1), new ArrayList<>()));  // with 0-0: the MD again
        c.run();
        // The gap 250 to 500 is one file data PDU, sent after the MD.
        assertEquals("MD FD250", kinds(c.takeSent()));

        // The FIN is acknowledged, the status ends successful and the transaction is removed.
        answer(FileDirCode.FIN_PDU, ConditionCode.NO_ERROR);
        assertEquals("ACK(FIN)", kinds(c.takeSent()));
        assertEquals(FinalStatus.FINAL_STATUS_SUCCESSFUL, c.statuses.get(c.statuses.size() - 1).getFinalStatus());
        assertTrue(c.manager.getListOfTransactions().isEmpty());
    }

    @Test
    void noAckEverComingIsThePositiveAckLimitFault() {
        // The limit is set before the put so that this transaction uses it.
        c.mib.setParameter("ack_limit", "2");
        c.put(true);
        c.run();
        // Drops the MD, the data and the first EOF, so that only the resends are counted.
        c.takeSent();
        for (int i = 0; i < 4; i++)
            c.advance(15);
        c.run();
        // Four expirations plus the final run give three EOFs in all before the fault ends the
        // resending.
        assertEquals("EOF EOF EOF", kinds(c.takeSent()));
        // last_condition_code is static; the TestClient constructor resets it, so this value comes
        // from this test.
        assertEquals(ConditionCode.POSITIVE_ACK_LIMIT_REACHED, Machine.last_condition_code);
        assertTrue(c.indications.contains(IndicationType.IND_FAULT));
        assertTrue(c.indications.contains(IndicationType.IND_ABANDONED));
        assertTrue(c.manager.getListOfTransactions().isEmpty());
    }

    @Test
    void sourceFilesAreFoundInTheUplinkDirectoryAndOnlyThere() throws Exception {
        // An absolute path that lies inside the uplink directory is accepted.
        c.put(false, dir.resolve("f1").toString());  // as MyUser names its listing files
        c.run();
        assertEquals("MD FD0 FD250 FD500 FD750 EOF", kinds(c.takeSent()));
        Files.write(dir.resolve("outside"), data);
        // The new client's uplink directory is dir/top, so "../outside" points outside it, even
        // though the file exists.
        c = new TestClient(23, dir.resolve("top"), null);
        c.put(false, "../outside");
        c.run();
        // The put is refused before anything is sent, and no transaction remains.
        assertTrue(c.sent.isEmpty());
        assertEquals(ConditionCode.FILESTORE_REJECTION, Machine.last_condition_code);
        assertTrue(c.manager.getListOfTransactions().isEmpty());
    }
}
