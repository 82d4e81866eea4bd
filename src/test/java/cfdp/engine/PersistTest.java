/*
 * Entity 24 receives half of a class 2 file, saves its state with a save request and is then
 * rebuilt from that state by a new TestClient. The rebuilt client must finish the transfer with
 * the right bytes and send FIN. A restore from a directory holding no state must start with no
 * transactions and sequence number 1.
 */
package cfdp.engine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Save and restore of entity 24 in the middle of receiving 23:1 in class 2.
 */
class PersistTest {
    @TempDir
    Path dir;

    @Test
    void aReceiverSavedMidTransferIsRestoredAndCompletesWithTheRightBytes() throws Exception {
        byte[] data = new byte[1000];
        new Random(4).nextBytes(data);
        HDR h = TestClient.hdr(true, true, 1);
        TestClient c = new TestClient(24, dir, null);
        c.give(TestClient.md("f1", "f1", 1000).makePDU(h, new ArrayList<>()));
        c.give(TestClient.fd(0, data, 500).makePDU(h, new ArrayList<>()));
        // Set just before saving, so reading 7 after the restore shows the counter was saved
        // rather than reset.
        Misc.state.next_trans_seq_num = 7;
        Request save = new Request();
        save.type = RequestType.REQ_SAVE;
        save.dir = dir.resolve("st").toString();
        save.resultRef = new cfdp.engine.ampcs.RequestResult();
        assertTrue(c.manager.giveRequest(save));
        java.util.Properties stats = new java.util.Properties();
        stats.load(Files.newBufferedReader(dir.resolve("st/stat.dat")));
        assertEquals("500", stats.getProperty("downlinked.bytes"));
        assertEquals("1", stats.getProperty("downlink.transactions.new"));

        // The restore directory is the one the save request just wrote to.
        c = new TestClient(24, dir, save.dir);  // a new start, with the restore option
        assertEquals(1, c.manager.getListOfTransactions().size());
        assertEquals(7, Misc.state.next_trans_seq_num);
        c.give(TestClient.fd(500, data, 500).makePDU(h, new ArrayList<>()));
        c.give(TestClient.eof(ConditionCode.NO_ERROR, data).makePDU(h, new ArrayList<>()));
        c.run();
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("f1")));
        // Index 1, because the EOF is answered first with its ACK.
        assertEquals(FileDirCode.FIN_PDU, c.takeSent().get(1).dir_code);
    }

    @Test
    void aRestoreFromADirectoryWithNoStateStartsWithNoTransactions() {
        TestClient c = new TestClient(24, dir, dir.resolve("nothing").toString());
        assertTrue(c.manager.getListOfTransactions().isEmpty());
        assertEquals(1, Misc.state.next_trans_seq_num);
    }
}
