package cfdp.engine;

/**
 * The link that carries outgoing PDUs to the partner entities.
 */
public interface CommLink {
    boolean open(ID partner_id);

    /**
     * Can a PDU of this type for this transaction be sent to the partner now?
     */
    boolean ready(PDUType pdu_type, TransID trans_id, ID partner_id);

    void send(TransID trans, ID partner_id, Data pdu);
}
