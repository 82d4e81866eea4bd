package cfdp.engine;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
        HDR h = TestClient.hdr(true, false, 1);
        give(h, TestClient.md("f1", "f1", 1000));
        give(h, TestClient.fd(0, data, 400));
        give(h, TestClient.fd(800, data, 200));
        give(h, TestClient.eof(ConditionCode.NO_ERROR, data));

        assertFalse(Files.exists(dir.resolve("f1")));
        byte[] kept = Files.readAllBytes(dir.resolve("active/f1"));
        assertArrayEquals(java.util.Arrays.copyOf(data, 400), java.util.Arrays.copyOf(kept, 400));
        TransStatus last = c.statuses.get(c.statuses.size() - 1);
        assertEquals(DeliveryCode.DATA_INCOMPLETE, last.getDeliveryCode());
        assertEquals("400-800", last.getListOfGaps());
        assertTrue(c.manager.getListOfTransactions().isEmpty());
    }
}
