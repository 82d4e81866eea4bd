package cfdp.test;

import cfdp.client.MyCommLink;
import cfdp.client.NodeInfo;
import cfdp.engine.Data;
import cfdp.engine.ID;
import cfdp.engine.TransID;

import java.util.Map;

/**
 * The client's comm link with the link simulator in the way: each outgoing PDU is given to the
 * LinkSim, and what the LinkSim passes on (none, one or more PDUs) is sent.
 */
public class TestCommLink extends MyCommLink {

    private final LinkSim link;

    public TestCommLink(Map<ID, NodeInfo> nodes, LinkSim link, int maxrate) {
        super(nodes, maxrate);
        this.link = link;
    }

    @Override
    public void send(TransID trans, ID partner_id, Data pdu) {
        link.givePDU(pdu);
        // One buffer is reused for every PDU that getPDU hands back.
        Data out = new Data(new byte[0]);
        // The LinkSim may pass on none, one or several PDUs per PDU given; none means nothing is
        // sent now.
        while (link.getPDU(out)) {
            super.send(trans, partner_id, out);
        }
    }
}
