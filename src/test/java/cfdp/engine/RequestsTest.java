/*
 * Checks the user requests an acknowledged sender accepts in mid-transfer: suspend and resume,
 * freeze and thaw, cancel, abandon, class-scoped selection and uplink off and on. Each test starts
 * from the state setUp builds, with two PDUs already sent and taken. Each request goes through
 * TestClient.request, which also runs the engine until it goes quiet. The test then reads the sent
 * PDUs, the recorded indications and statuses, and the manager's own view of the transaction.
 */
package cfdp.engine;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Requests to entity 23 while it sends dir/f1 (1000 bytes) to 24 in class 2; the first cycle sends
 * the MD and the first file data PDU.
 */
class RequestsTest {
    @TempDir
    Path dir;
    TestClient c;
    /**
     * The put in setUp is the first from entity 23, so it gets sequence number 1;
     * TestClient.request also aims every request at 23:1.
     */
    final TransID t = TransID.create(ID.create(23), 1);

    @BeforeEach
    void setUp() throws Exception {
        // 1000 zero bytes are enough here; these tests look at PDU counts and states, not at
        // content.
        Files.write(dir.resolve("f1"), new byte[1000]);
        c = new TestClient(23, dir, null);
        // The put is acknowledged, which is why the CLASS_2 scope below matches it.
        c.put(true);
        c.manager.cycle();
        // Only one cycle runs, so the remaining three file data PDUs and the EOF are still pending
        // when each test begins.
        assertEquals(2, c.takeSent().size());
    }

    /**
     * Exactly one of ack and fin is used, and ack wins when both are given. The header points
     * toward the sender, as a reply from 24 would.
     */
    private void answer(ACK ack, FIN fin) {
        HDR h = TestClient.hdr(false, true, 1);
        c.give(ack != null ? ack.makePDU(h, new ArrayList<>()) : fin.makePDU(h, new ArrayList<>()));
        c.run();
    }

    @Test
    void suspendStopsTheDataAndResumeLetsTheTransferComplete() {
        Request r = c.request(RequestType.REQ_SUSPEND, RequestScope.TRANSACTION);
        // request already ran the engine, so an empty list means the suspend held back the pending
        // data.
        assertTrue(c.sent.isEmpty());
        assertTrue(c.manager.getStatus(t).isSuspended());
        // The result lists the transactions the request was applied to; here that is only t.
        assertEquals(t, r.resultRef.getTransIdsActionSuccessfullyApplied().get(0));
        assertTrue(c.indications.contains(IndicationType.IND_SUSPENDED));

        c.request(RequestType.REQ_RESUME, RequestScope.TRANSACTION);
        assertTrue(c.indications.contains(IndicationType.IND_RESUMED));
        // All pending PDUs go out in one run after the resume, and none is lost to the suspension.
        assertEquals(4, c.takeSent().size());  // FD250 FD500 FD750 EOF
        ACK ack = new ACK();
        ack.directive_code = FileDirCode.EOF_PDU;
        answer(ack, null);
        // A bare FIN is used; a new FIN's condition code is whatever its defaults give.
        answer(null, new FIN());
        assertEquals(FinalStatus.FINAL_STATUS_SUCCESSFUL, c.statuses.get(c.statuses.size() - 1).getFinalStatus());
    }

    @Test
    void freezeHoldsTheTransferWithoutIndicationsAndThawReleasesIt() {
        // ALL scope does not need the transaction ID.
        c.request(RequestType.REQ_FREEZE, RequestScope.ALL);
        assertTrue(c.sent.isEmpty());
        assertTrue(c.manager.getStatus(t).isFrozen());
        c.request(RequestType.REQ_THAW, RequestScope.ALL);
        assertEquals(4, c.takeSent().size());
        // Unlike suspend, freezing produces no IND_SUSPENDED.
        assertFalse(c.indications.contains(IndicationType.IND_SUSPENDED));
    }

    @Test
    void cancelSendsEofWithTheConditionAndEndsCancelledAtItsAck() {
        c.request(RequestType.REQ_CANCEL, RequestScope.ALL);
        // The cancel replaces the pending data, so the first PDU sent is the EOF carrying the
        // cancel condition.
        PDU_AS_STRUCT eof = c.takeSent().get(0);
        assertEquals(ConditionCode.CANCEL_REQUEST_RECEIVED, eof.eof.condition_code);
        assertTrue(new TestSupport(c.manager).isATransBeingCanceled());
        ACK ack = new ACK();
        ack.directive_code = FileDirCode.EOF_PDU;
        ack.condition_code = ConditionCode.CANCEL_REQUEST_RECEIVED;
        // The ACK must repeat the EOF's directive code and condition for the cancelled transaction
        // to end.
        answer(ack, null);
        TransStatus last = c.statuses.get(c.statuses.size() - 1);
        assertTrue(last.isCancelled());
        assertEquals(FinalStatus.FINAL_STATUS_CANCELLED, last.getFinalStatus());
        assertTrue(c.manager.getListOfTransactions().isEmpty());
    }

    @Test
    void abandonEndsAtOnceWithNoPdu() {
        // Abandon ends the transaction locally without telling the partner.
        c.request(RequestType.REQ_ABANDON, RequestScope.TRANSACTION);
        assertTrue(c.sent.isEmpty());
        assertTrue(c.indications.contains(IndicationType.IND_ABANDONED));
        assertTrue(c.statuses.get(c.statuses.size() - 1).isAbandoned());
        assertTrue(c.manager.getListOfTransactions().isEmpty());
    }

    @Test
    void theClassScopesChooseTheTransactionsByTheirClass() {
        // The transaction is class 2, so CLASS_1 matches nothing and leaves it running.
        c.request(RequestType.REQ_SUSPEND, RequestScope.CLASS_1);
        assertFalse(c.manager.getStatus(t).isSuspended());
        c.request(RequestType.REQ_SUSPEND, RequestScope.CLASS_2);
        assertTrue(c.manager.getStatus(t).isSuspended());
    }

    @Test
    void uplinkOffHoldsTheOutgoingPdusUntilUplinkOn() {
        // Uplink requests have no scope.
        c.request(RequestType.REQ_UPLINK_OFF, null);
        assertTrue(c.sent.isEmpty());
        c.request(RequestType.REQ_UPLINK_ON, null);
        // Turning the uplink back on releases the same four PDUs that the cycle would otherwise
        // have sent.
        assertEquals(4, c.takeSent().size());
    }
}
