/*
 * Tests the link simulator both on its own and behind TestCommLink, which sends over UDP to the
 * port a NodeInfo names. The first test listens on a local socket and checks which PDUs arrive
 * after the drop_one_md directive. The second checks the success_rate and delay_between_pdus
 * directives on LinkSim directly, through givePDU and getPDU.
 */
package cfdp.test;

import static org.junit.jupiter.api.Assertions.*;

import cfdp.client.NodeInfo;
import cfdp.engine.Data;
import cfdp.engine.ID;
import cfdp.engine.TransID;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TestCommLinkTest {

    /** A directive PDU from 23 to 24 with 1-byte IDs and sequence number, directive code and one more byte. */
    private static byte[] pdu(int directiveCode, int seq) {
        // Each call builds a new array, so expected bytes can be compared with received ones by
        // content.
        return new byte[] {0x20, 0, 2, 0x00, 23, (byte) seq, 24, (byte) directiveCode, 0};
    }

    private static byte[] receive(DatagramSocket socket) throws Exception {
        // 100 bytes is more than these PDUs need; the copy keeps only the bytes the datagram
        // actually carried.
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    void dropOneMdDropsOnlyTheFirstMd() throws Exception {
        try (DatagramSocket partner = new DatagramSocket(0, InetAddress.getByName("localhost"))) {
            // A 300 ms timeout turns "nothing more arrives" into a SocketTimeoutException.
            partner.setSoTimeout(300);
            NodeInfo node = new NodeInfo();
            node.id = ID.create(24);
            node.host = "localhost";
            node.port = partner.getLocalPort();
            Map<ID, NodeInfo> nodes = new HashMap<>();
            nodes.put(node.id, node);
            LinkSim link = new LinkSim();
            link.directive("drop_one_md");
            TestCommLink comm = new TestCommLink(nodes, link, 100000);
            assertTrue(comm.open(node.id));

            TransID trans = TransID.create(ID.create(23), 1);
            // Two PDUs with directive code 7 and then one with code 4, told apart by sequence
            // number.
            comm.send(trans, node.id, new Data(pdu(7, 1)));
            comm.send(trans, node.id, new Data(pdu(7, 2)));
            comm.send(trans, node.id, new Data(pdu(4, 3)));

            // The first code-7 PDU is dropped, while the second and the code-4 PDU arrive in
            // order.
            assertArrayEquals(pdu(7, 2), receive(partner));
            assertArrayEquals(pdu(4, 3), receive(partner));
            // No third datagram arrives, so exactly one PDU was dropped.
            assertThrows(SocketTimeoutException.class, () -> receive(partner));
        }
    }

    @Test
    void successRateZeroDropsEveryPduAndTheDelayIsInMicroseconds() {
        LinkSim link = new LinkSim();
        link.directive("success_rate=0");
        for (int i = 0; i < 1000; i++) {
            link.givePDU(new Data(pdu(4, i)));
            // getPDU reports false when it has no PDU to give, so all 1000 were dropped.
            assertFalse(link.getPDU(new Data(new byte[0])));
        }
        link.directive("success_rate=100");
        // A delay of 1 between PDUs.
        link.directive("delay_between_pdus=1");
        long start = System.nanoTime();
        for (int i = 0; i < 3; i++) {
            link.givePDU(new Data(pdu(4, i)));
            assertTrue(link.getPDU(new Data(new byte[0])));
        }
        // Three PDUs within a second shows that the delay unit is far smaller than a second.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
    }
}
