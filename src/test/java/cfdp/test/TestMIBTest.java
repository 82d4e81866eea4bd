/*
 * Tests how TestMIB's setParameter matches parameter names, parses values, applies
 * response_to_fault, and ignores input it cannot use. Results are read back through the MIB's
 * query methods and through toString.
 */
package cfdp.test;

import static org.junit.jupiter.api.Assertions.*;

import cfdp.engine.ConditionCode;
import cfdp.engine.ID;
import cfdp.engine.Response;
import org.junit.jupiter.api.Test;

class TestMIBTest {

    private final ID partner = ID.create(24);

    @Test
    void namesMatchWithoutCaseOrUnderscores() {
        TestMIB mib = new TestMIB(ID.create(23));
        mib.setParameter("ack_limit", "3");
        // Names are given with and without underscores, and the later setting overwrites the
        // earlier one.
        assertEquals(3, mib.ackLimit(partner));
        mib.setParameter("ackLimit", "4");
        assertEquals(4, mib.ackLimit(partner));
        mib.setParameter("ack_timeout", "7");
        assertEquals(7, mib.ackTimeout(partner));
        // toString prints the camel-case name.
        assertTrue(mib.toString().contains("ackTimeout: 7"));
        mib.setParameter("save_incomplete_files", "no");
        // "no" is read as false.
        assertFalse(mib.saveIncompleteFiles(partner));
    }

    @Test
    void responseToFault() {
        TestMIB mib = new TestMIB(ID.create(23));
        mib.setParameter("response_to_fault", "abandon");
        // A single setting sets the response for every condition checked here.
        assertEquals(Response.RESPONSE_ABANDON, mib.response(ConditionCode.INACTIVITY_DETECTED));
        assertEquals(Response.RESPONSE_ABANDON, mib.response(ConditionCode.FILE_CHECKSUM_FAILURE));
    }

    @Test
    void badNameOrValueChangesNothing() {
        TestMIB mib = new TestMIB(ID.create(23));
        // toString serves as a snapshot of every parameter.
        String before = mib.toString();
        mib.setParameter("no_such_thing", "5");
        mib.setParameter("nak_limit", "many");
        mib.setParameter("apply_crc", "perhaps");
        mib.setParameter("response_to_fault", "panic");
        // An unknown name, a non-number, a non-boolean and an unknown response each leave the MIB
        // as it was.
        assertEquals(before, mib.toString());
    }
}
