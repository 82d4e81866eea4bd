/*
 * Tests MyUser against stubs: a Client whose filestore writes temporary files into the test's temp
 * directory, and a Manager that records each request in given and numbers every put as started.
 * Metadata indications carrying user operations make MyUser queue SpecialRequests in queue;
 * handleRequest passes one to the manager, and some answers are queued only later, on a finished
 * indication. The stub's getStatus returns whatever known holds, null unless a test sets it.
 */
package cfdp.client;

import static org.junit.jupiter.api.Assertions.*;

import cfdp.engine.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyUserTest {
    @TempDir
    Path tmp;

    private final Client client = new Client() {
        @Override public CommLink getCommLink() { return null; }
        @Override public Filestore getFilestore() {  // temporary files (listings, reports) in tmp
            return new DefaultFilestore() {
                // Names change with the counts of given and queued requests, e.g. 0 given and 1
                // queued gives "t01".
                @Override public String tmpnam() { return tmp.resolve("t" + given.size() + queue.size()).toString(); }
            };
        }
        // A fresh MyMIB for node 24 on every call; 24 is also the node in started.
        @Override public MIB getMIB() { return new MyMIB(ID.create(24)); }
        @Override public User getUser() { return null; }
        @Override public FilestoreRequestHandler getRequestHandler() { return null; }
        @Override public Clock getClock() { return null; }
        @Override public String getRestoreDir() { return null; }
        @Override public boolean restore(MIB mib) { return false; }
        @Override public ChecksumAlgorithm getEofPduChecksumAlgorithm() { return null; }
        @Override public boolean getEofPduChecksumValidationEnabled() { return false; }
    };
    private final UserOperationFactory ops = UserOperationFactory.get(client);
    private final Queue<SpecialRequest> queue = new ArrayDeque<>();
    private final List<Request> given = new ArrayList<>();
    private final TransID origin = TransID.create(ID.create(23), 5, 4); // the requesting transaction
    private final TransID started = TransID.create(ID.create(24), 7, 4); // what the engine numbers a put
    private TransStatus known; // what the stub manager reports for any transaction
    private MyUser user;

    /** Records each request and, like the engine starting a machine, numbers the puts it is given. */
    private final Manager manager = new Manager() {
        @Override public boolean giveRequest(Request r) {
            // Only puts get a transaction ID, and it is always started, so a later finished
            // indication can refer to the put by that ID.
            if (r.type == RequestType.REQ_PUT) r.transID = started;
            // ArrayList.add always returns true, so every request is accepted.
            return given.add(r);
        }
        @Override public boolean givePDU(Data data) { return false; }
        @Override public void cycle() { }
        @Override public ManagerStatus getStatus() { return null; }
        @Override public TransStatus getStatus(TransID t) { return known; }
        @Override public List<TransID> getListOfTransactions() { return null; }
    };

    @BeforeEach
    void setUp() {
        Services.setUp();
        // JUnit builds a new test instance per method, so queue and given start empty and the new
        // MyUser writes into that queue.
        user = new MyUser(client, queue);
        user.setManager(manager);
    }

    private static TransStatus status(TransID tx, TransID originator, ID partner, boolean suspended,
            UserOperation... messages) {
        // Only messages, partner, role, suspension and delivery code are overridden; everything
        // else comes from UnknownStatus.
        return new UnknownStatus(tx, originator) {
            @Override public List<MessageToUser> getMessages() {
                List<MessageToUser> list = new ArrayList<>();
                // Each call wraps the operations in fresh MessageToUser objects, in the given
                // order.
                for (UserOperation op : messages) list.add(MessageToUser.create(op));
                return list;
            }
            @Override public ID getPartnerID() { return partner; }
            @Override public Role getRole() { return Role.CLASS_2_SENDER; }
            @Override public boolean isSuspended() { return suspended; }
            @Override public DeliveryCode getDeliveryCode() { return DeliveryCode.DATA_COMPLETE; } // FIN received
        };
    }

    private void metadata(UserOperation... messages) {
        // Simulates metadata for transaction origin from node 23, with no originator, so the
        // answers checked below are addressed to 23.
        user.indication(IndicationType.IND_METADATA_RECV, status(origin, null, ID.create(23), false, messages), null);
    }

    private static void assertPut(SpecialRequest s, MessageType reason, int dest, String... replies) {
        assertEquals(RequestType.REQ_PUT, s.request.type, s.toString());
        assertEquals(reason, s.reason, s.toString());
        assertEquals(ID.create(dest), s.request.put.dest_id, s.toString());
        // Each reply is checked as a substring of the put's toString, so only the listed fragments
        // matter.
        for (String reply : replies)
            assertTrue(s.request.put.toString().contains(reply), s + " lacks " + reply);
    }

    @Test
    void eachRemoteOperationQueuesItsAnswer(@TempDir Path dir) throws Exception {
        // Twelve zero bytes, so the listing must show alpha.dat as a 12-byte file.
        Files.write(dir.resolve("alpha.dat"), new byte[12]);
        TransID reported = TransID.create(ID.create(25), 9, 4);
        TransID suspended = TransID.create(ID.create(25), 3, 4);
        TransID resumed = TransID.create(ID.create(25), 4, 4);
        metadata(ops.makeProxyPutRequest(ID.create(30), "a.txt", "b.txt"),
                ops.makeDirectoryListingRequest(dir.toString(), "listing.txt"),
                ops.makeRemoteStatusReportRequest(reported, "report.txt"),
                ops.makeRemoteSuspendRequest(suspended),
                ops.makeRemoteResumeRequest(resumed));
        // One queued request per operation, in the order they appear in the metadata, as the
        // removes below check.
        assertEquals(5, queue.size(), queue.toString());

        SpecialRequest proxy = queue.remove();
        assertPut(proxy, MessageType.PROXY_PUT_REQUEST, 30, "OriginatingTransactionID[tx=23:5]");
        assertTrue(proxy.request.put.file_transfer);
        assertEquals("a.txt", proxy.request.put.source_file_name);
        assertEquals("b.txt", proxy.request.put.dest_file_name);

        SpecialRequest listing = queue.remove();
        // The listing goes back to the requester, node 23, as a file transfer whose source file
        // holds the listing lines.
        assertPut(listing, MessageType.DIRECTORY_LISTING_REQUEST, 23, "DirectoryListingResponse[successful=true");
        assertTrue(listing.request.put.file_transfer);
        assertEquals("listing.txt", listing.request.put.dest_file_name);
        List<String> lines = Files.readAllLines(Paths.get(listing.request.put.source_file_name));
        assertTrue(lines.contains("f 12 alpha.dat"), lines.toString());

        SpecialRequest report = queue.remove();
        // known is still null here, so the stub reports 25:9 as unknown and the report answers
        // successful=false.
        assertPut(report, MessageType.REMOTE_STATUS_REPORT_REQUEST, 23,
                "RemoteStatusReportResponse[tx=25:9,successful=false", "OriginatingTransactionID[tx=23:5]");
        assertTrue(report.request.put.file_transfer);
        assertEquals("report.txt", report.request.put.dest_file_name);
        String text = new String(Files.readAllBytes(Paths.get(report.request.put.source_file_name)));
        assertTrue(text.contains("25:9 is unknown"), text);

        // Suspend and resume are not answered yet; they are queued as engine requests for the
        // named transaction, with origin kept as the originator.
        for (Object[] c : Arrays.asList(new Object[] { RequestType.REQ_SUSPEND, suspended, MessageType.REMOTE_SUSPEND_REQUEST },
                new Object[] { RequestType.REQ_RESUME, resumed, MessageType.REMOTE_RESUME_REQUEST })) {
            SpecialRequest s = queue.remove();
            assertEquals(c[0], s.request.type, s.toString());
            assertEquals(RequestScope.TRANSACTION, s.request.scope, s.toString());
            assertEquals(c[1], s.request.transID, s.toString());
            assertEquals(c[2], s.reason, s.toString());
            assertEquals(origin, s.originator, s.toString());
        }
    }

    @Test
    void finishedProxyPutIsAnsweredToTheOriginator() {
        metadata(ops.makeProxyPutRequest(ID.create(30), "a.txt", "b.txt"));
        // Handing the queued proxy put to the engine gives put 24:7 (started) to node 30 and
        // queues nothing yet.
        user.handleRequest(queue.remove(), manager);
        assertEquals(RequestType.REQ_PUT, given.get(0).type);
        assertEquals(ID.create(30), given.get(0).put.dest_id);
        assertTrue(queue.isEmpty(), queue.toString());

        // the put to 30 finishes; its MD carried the originating transaction 23:5
        user.indication(IndicationType.IND_TRANSACTION_FINISHED, status(started, origin, ID.create(30), false), null);
        // The response is queued only once the finished indication names origin as originator of
        // started.
        assertEquals(1, queue.size(), "no proxy put response queued");
        SpecialRequest response = queue.remove();
        assertPut(response, MessageType.PROXY_PUT_RESPONSE, 23, "ProxyPutResponse[", "OriginatingTransactionID[tx=23:5]");
        // The response travels in metadata messages only, with no file.
        assertFalse(response.request.put.file_transfer);
    }

    @Test
    void remoteSuspendIsGivenToTheEngineAndAnswered() {
        TransID target = TransID.create(ID.create(25), 3, 4);
        // known reports the target as suspended, which is what the response must carry.
        known = status(target, null, ID.create(26), true);
        metadata(ops.makeRemoteSuspendRequest(target));
        user.handleRequest(queue.remove(), manager);
        assertEquals(RequestType.REQ_SUSPEND, given.get(0).type);
        assertEquals(target, given.get(0).transID);
        // Unlike the proxy put, the suspend response is queued right after the request is given.
        assertEquals(1, queue.size(), "no suspend response queued");
        SpecialRequest response = queue.remove();
        assertPut(response, MessageType.REMOTE_SUSPEND_RESPONSE, 23,
                "RemoteSuspendResponse[tx=25:3", "suspended=true", "OriginatingTransactionID[tx=23:5]");
        assertFalse(response.request.put.file_transfer);
    }
}
