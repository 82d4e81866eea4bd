package cfdp.client;

import cfdp.engine.MessageType;
import cfdp.engine.Request;
import cfdp.engine.TransID;

/**
 * A request that MyUser makes in answer to a remote operation, with the operation that caused it
 * and the transaction that asked for it; the main loop hands it back to MyUser.handleRequest.
 */
public class SpecialRequest {

    public final Request request;
    public final MessageType reason;
    public final TransID originator;

    /**
     * originator is the transaction whose remote operation led to this request. reason is that
     * operation.
     */
    public SpecialRequest(Request request, MessageType reason, TransID originator) {
        this.request = request;
        this.reason = reason;
        this.originator = originator;
    }

    @Override
    public String toString() {
        return request + " (" + reason + " from " + originator + ")";
    }
}
