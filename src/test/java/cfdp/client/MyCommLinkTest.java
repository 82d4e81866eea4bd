/*
 * Checks that when a partner's host can't be resolved, MyCommLink.open returns false on the first
 * call and again on a second, so the failure isn't remembered as an open link.
 */
package cfdp.client;

import static org.junit.jupiter.api.Assertions.*;

import cfdp.engine.ID;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MyCommLinkTest {

    @Test
    void aPartnerWhoseHostCannotBeFoundIsNotTakenAsOpenLater() {
        NodeInfo node = new NodeInfo();
        node.id = ID.create(24);
        node.host = "[::1"; // a bracket missing: the lookup fails at once
        node.port = 5024;
        MyCommLink link = new MyCommLink(Map.of(node.id, node), 100000);
        assertFalse(link.open(node.id));
        assertFalse(link.open(node.id));
    }
}
