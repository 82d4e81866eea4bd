/*
 * Tests RequestParser.requestFromString, which fills a given Request from one text command and
 * returns whether the line was accepted. The client stub supplies only a MyMIB for node 23 and
 * returns null for every other service. Accepted lines are checked field by field; rejected ones
 * must return false.
 */
package cfdp.client;

import static org.junit.jupiter.api.Assertions.*;

import cfdp.engine.ChecksumAlgorithm;
import cfdp.engine.Client;
import cfdp.engine.Clock;
import cfdp.engine.CommLink;
import cfdp.engine.Filestore;
import cfdp.engine.FilestoreRequestHandler;
import cfdp.engine.ID;
import cfdp.engine.MIB;
import cfdp.engine.Request;
import cfdp.engine.RequestScope;
import cfdp.engine.RequestType;
import cfdp.engine.TransID;
import cfdp.engine.User;
import org.junit.jupiter.api.Test;

class RequestParserTest {

    private final RequestParser parser = new RequestParser(new Client() {
        @Override public CommLink getCommLink() { return null; }
        @Override public Filestore getFilestore() { return null; }
        @Override public MIB getMIB() { return new MyMIB(ID.create(23)); }
        @Override public User getUser() { return null; }
        @Override public FilestoreRequestHandler getRequestHandler() { return null; }
        @Override public Clock getClock() { return null; }
        @Override public String getRestoreDir() { return null; }
        @Override public boolean restore(MIB mib) { return false; }
        @Override public ChecksumAlgorithm getEofPduChecksumAlgorithm() { return null; }
        @Override public boolean getEofPduChecksumValidationEnabled() { return false; }
    });

    private Request parse(String line) {
        Request request = new Request();
        // Every accepted line must also set resultRef.
        assertTrue(parser.requestFromString(line, request), line);
        assertNotNull(request.resultRef, line);
        return request;
    }

    @Test
    void putForms() {
        // With no destination file name the source name is reused, and a put defaults to file
        // transfer with acknowledgement.
        Request r = parse("put f1 24");
        assertEquals(RequestType.REQ_PUT, r.type);
        assertEquals(ID.create(24), r.put.dest_id);
        assertEquals("f1", r.put.source_file_name);
        assertEquals("f1", r.put.dest_file_name);
        assertTrue(r.put.file_transfer);
        assertTrue(r.put.ack_required);

        // Upper-case verb, -class1 turns off ack_required, and 1.2 parses as a two-part entity ID.
        r = parse("PUT -class1 f1 1.2 f2");
        assertEquals(ID.create(1, 2), r.put.dest_id);
        assertEquals("f1", r.put.source_file_name);
        assertEquals("f2", r.put.dest_file_name);
        assertFalse(r.put.ack_required);
    }

    @Test
    void transactionAndAllRequests() {
        Request r = parse("suspend 23:101");
        assertEquals(RequestType.REQ_SUSPEND, r.type);
        assertEquals(RequestScope.TRANSACTION, r.scope);
        // The part after the colon becomes the sequence number: 23:101 is node 23, number 101.
        assertEquals(TransID.create(ID.create(23), 101), r.transID);

        // Mixed-case verbs are accepted and all selects RequestScope.ALL.
        r = parse("Cancel all");
        assertEquals(RequestType.REQ_CANCEL, r.type);
        assertEquals(RequestScope.ALL, r.scope);

        r = parse("freeze all");
        assertEquals(RequestType.REQ_FREEZE, r.type);
        assertEquals(RequestScope.ALL, r.scope);

        r = parse("save dir");
        assertEquals(RequestType.REQ_SAVE, r.type);
        // save takes a directory name rather than a transaction.
        assertEquals("dir", r.dir);
    }

    @Test
    void rejectedLines() {
        // Rejected: an unknown verb, a put without a destination, cancel with a bare node ID
        // instead of a transaction, and freeze given a transaction, which the parser refuses
        // though it takes freeze all.
        for (String line : new String[] {"frobnicate", "put f1", "cancel 23", "freeze 23:1"}) {
            assertFalse(parser.requestFromString(line, new Request()), line);
        }
    }
}
