package cfdp.engine;

/**
 * A class with methods for generating an UserOperations
 */
public class UserOperationFactoryLV {

    Translation translation = Translation.get();

    // 'get' logs an error and returns null when the client is null

    public static UserOperationFactoryLV get(Client client) {
        // Only a non-null client yields a factory; the client is checked but never stored, so
        // every factory built here is alike.
        UserOperationFactoryLV factory = null;
        if (client == null) {
            Logger.log_e("UserOperationFactoryLV.get: null client.\n");
        } else {
            factory = new UserOperationFactoryLV();
        }
        return factory;
    }

    // constructor:
    UserOperationFactoryLV() { }

    // helper methods:
    private boolean resolveLV(MessageType type, LV lv, int arg) {
        // The int is the position of this LV among the message's fields, so the same LV type can
        // be resolved differently per slot.
        return translation.resolve(type, lv, arg);
    }
    private boolean isValid(UserOperation op) {
        // An operation counts as valid only if it can be turned into a message to user and that
        // message yields a non-null LV; a null at either step rejects it.
        MessageToUser message = MessageToUser.create(op);
        if (message == null) {
            return false;
        }
        LV lv = message.getLV();
        return (lv != null);
    }

    /**
     * Makes an Originating Transaction ID packet.
     */
    public UserOperation.OriginatingTransactionID
        makeOriginatingTransactionID (TransID transID) {
            // Unlike the other makers, this one logs the null argument before returning null.
            if (transID == null) {
                Logger.log_e("UserOperationFactory.makeOriginatingTransactionID: null transID.\n");
                return null;
            }
            return new UserOperation.OriginatingTransactionID(transID);
    }// makeOriginatingTransactionID

    /**
     * Makes an Proxy Put Request packet. It takes 3 arguments.
     */
    public UserOperation.ProxyPutRequest
        makeProxyPutRequest (ID dest_id, LV source_lv, LV dest_lv) {
        // Every null argument and every failed check makes the maker return null rather than
        // throw, so callers must test the result.
        if (dest_id == null || source_lv == null || dest_lv == null) {
            return null;
        }
        // The source LV is resolved as field 1 and the destination LV as field 2; the order must
        // match the constructor's argument order.
        if (!resolveLV(MessageType.PROXY_PUT_REQUEST, source_lv, 1))
            return null;
        if (!resolveLV(MessageType.PROXY_PUT_REQUEST, dest_lv, 2))
            return null;
        UserOperation.ProxyPutRequest tmp =
            new UserOperation.ProxyPutRequest(dest_id, source_lv, dest_lv);
        // The LVs are resolved first and the whole operation is checked last, so a rejected
        // operation is built and then dropped.
        if (isValid(tmp))
            return tmp;
        else
            return null;
    }// makeProxyPutRequest

    /**
     * Makes an Proxy Message To User packet. It takes 1 argument.
     */
    public UserOperation.ProxyMessageToUser
        makeProxyMessageToUser (LV message_text) {
        if (message_text == null) {
            return null;
        }
        // The message text is the only field here, so it is resolved as field 0.
        if (!resolveLV(MessageType.PROXY_MESSAGE_TO_USER, message_text, 0))
            return null;
        UserOperation.ProxyMessageToUser tmp =
            new UserOperation.ProxyMessageToUser(message_text);
        if (isValid(tmp))
            return tmp;
        else
            return null;
    }// makeProxyMessageToUser

    /**
     * Makes an Proxy Filestore Request packet. It takes 1 argument.
     */
    public UserOperation.ProxyFilestoreRequest
        makeProxyFilestoreRequest (FilestoreRequest fsr) {
        if (fsr == null) {
            return null;
        }
        // No LV is passed in, so no field is resolved; only the whole-operation check applies.
        UserOperation.ProxyFilestoreRequest tmp =
            new UserOperation.ProxyFilestoreRequest(fsr);
        if (isValid(tmp))
            return tmp;
        else
            return null;
    }// makeProxyFilestoreRequest

    /**
     * Makes an Proxy Fault Handler Override packet. It takes 2 arguments.
     */
    public UserOperation.ProxyFaultHandlerOverride
        makeProxyFaultHandlerOverride (ConditionCode c, Response r) {
        if (c == null || r == null) {
            return null;
        }
        // This maker returns the operation without the isValid check, so it is never turned into a
        // message here.
        return new UserOperation.ProxyFaultHandlerOverride(c, r);
    }// makeProxyFaultHandlerOverride

    /**
     * Makes an Proxy Transmission Mode packet. It takes 1 argument.
     */
    public UserOperation.ProxyTransmissionMode
        makeProxyTransmissionMode (boolean ack) {
        // A boolean argument cannot be null, so this maker always returns a new operation.
        return new UserOperation.ProxyTransmissionMode(ack);
    }// makeProxyTransmissionMode

    /**
     * Makes an Proxy Flow Label packet. It takes 1 argument.
     */
    public UserOperation.ProxyFlowLabel
        makeProxyFlowLabel (LV lv) {
        if (lv == null) {
            return null;
        }
        // The LV is resolved as field 0, but the built operation is returned without the isValid
        // check.
        if (!resolveLV(MessageType.PROXY_FLOW_LABEL, lv, 0))
            return null;
        return new UserOperation.ProxyFlowLabel(lv);
    }// makeProxyFlowLabel

    /**
     * Makes an Proxy Segmentation Control packet. It takes 1 argument.
     */
    public UserOperation.ProxySegmentationControl
        makeProxySegmentationControl (boolean s) {
        return new UserOperation.ProxySegmentationControl(s);
    }// makeProxySegmentationControl

    /**
     * Makes an Proxy Put Response packet. It takes 3 arguments.
     */
    public UserOperation.ProxyPutResponse
        makeProxyPutResponse (ConditionCode c, DeliveryCode d, FileStatus f) {
        if (c == null || d == null || f == null) {
            return null;
        }
        // All three codes must be non-null, and the result is not checked with isValid.
        return new UserOperation.ProxyPutResponse(c, d, f);
    }// makeProxyPutResponse

    /**
     * Makes an Proxy Filestore Response packet. It takes 1 argument.
     */
    public UserOperation.ProxyFilestoreResponse
        makeProxyFilestoreResponse (FilestoreResponse r) {
        if (r == null) {
            return null;
        }
        UserOperation.ProxyFilestoreResponse tmp =
            new UserOperation.ProxyFilestoreResponse(r);
        if (isValid(tmp))
            return tmp;
        else
            return null;
    }// makeProxyFilestoreResponse

    /**
     * Makes an Proxy Put Cancel packet.
     */
    public UserOperation.ProxyPutCancel
        makeProxyPutCancel () {
        // Takes no arguments and always returns a new operation.
        return new UserOperation.ProxyPutCancel ();
    }// makeProxyPutCancel

    /**
     * Makes an Directory Listing Request packet. It takes 2 arguments.
     */
    public UserOperation.DirectoryListingRequest
        makeDirectoryListingRequest (LV dir, LV file) {
        if (dir == null || file == null) {
            return null;
        }
        // Field numbering here starts at 0, unlike the proxy put request, which starts at 1; the
        // directory is field 0 and the file is field 1.
        if (!resolveLV(MessageType.DIRECTORY_LISTING_REQUEST, dir, 0))
            return null;
        if (!resolveLV(MessageType.DIRECTORY_LISTING_REQUEST, file, 1))
            return null;
        UserOperation.DirectoryListingRequest tmp =
            new UserOperation.DirectoryListingRequest(dir, file);
        if (isValid(tmp))
            return tmp;
        else
            return null;
    }// makeDirectoryListingRequest

    /**
     * Makes an Directory Listing Response packet. It takes 3 arguments.
     */
    public UserOperation.DirectoryListingResponse
        makeDirectoryListingResponse (boolean s, LV dir, LV file) {
        // The boolean is taken as given; only the two LVs are checked for null and resolved.
        if (dir == null || file == null) {
            return null;
        }
        if (!resolveLV(MessageType.DIRECTORY_LISTING_RESPONSE, dir, 0))
            return null;
        if (!resolveLV(MessageType.DIRECTORY_LISTING_RESPONSE, file, 1))
            return null;
        UserOperation.DirectoryListingResponse tmp =
            new UserOperation.DirectoryListingResponse(s, dir, file);
        if (isValid(tmp))
            return tmp;
        else
            return null;
    }// makeDirectoryListingResponse

    /**
     * Makes an Remote Status Report Request packet. It takes 2 arguments.
     */
    public UserOperation.RemoteStatusReportRequest
        makeRemoteStatusReportRequest (TransID tid, LV file) {
        if (tid == null || file == null) {
            return null;
        }
        // The transaction ID is not an LV, so only the file LV is resolved, as field 0.
        if (!resolveLV(MessageType.REMOTE_STATUS_REPORT_REQUEST, file, 0))
            return null;
        UserOperation.RemoteStatusReportRequest tmp =
        new UserOperation.RemoteStatusReportRequest(tid, file);
        if (isValid(tmp))
            return tmp;
        else
            return null;
    }// makeRemoteStatusReportRequest

    /**
     * Makes an Remote Status Report Response packet. It takes 3 arguments.
     */
    public UserOperation.RemoteStatusReportResponse
        makeRemoteStatusReportResponse (TransID tid, StatusCode ts, boolean s) {
        // Both the transaction ID and the status code must be non-null; the boolean needs no
        // check.
        if (tid == null || ts == null) {
            return null;
        }
        UserOperation.RemoteStatusReportResponse tmp =
            new UserOperation.RemoteStatusReportResponse(tid, ts, s);
        if (isValid(tmp))
            return tmp;
        else
            return null;
    }// makeRemoteStatusReportResponse

    /**
     * Makes an Remote Suspend Request packet. It takes 1 argument.
     */
    public UserOperation.RemoteSuspendRequest
        makeRemoteSuspendRequest (TransID tid) {
        if (tid == null) {
            return null;
        }
        // Built without the isValid check, unlike the status report request and response.
        return new UserOperation.RemoteSuspendRequest(tid);
    }// makeRemoteSuspendRequest

    /**
     * Makes an Remote Suspend Response packet. It takes 3 arguments.
     */
    public UserOperation.RemoteSuspendResponse
        makeRemoteSuspendResponse (TransID tid, StatusCode ts, boolean s) {
        // Takes the same three arguments as the status report response but skips the isValid
        // check.
        if (tid == null || ts == null) {
            return null;
        }
        return new UserOperation.RemoteSuspendResponse(tid, ts, s);
    }// makeRemoteSuspendResponse

    /**
     * Makes an Remote Resume Request packet. It takes 1 argument.
     */
    public UserOperation.RemoteResumeRequest
        makeRemoteResumeRequest (TransID tid) {
        if (tid == null) {
            return null;
        }
        return new UserOperation.RemoteResumeRequest(tid);
    }// makeRemoteResumeRequest

    /**
     * Makes an Remote Resume Response packet. It takes 3 arguments.
     */
    public UserOperation.RemoteResumeResponse
        makeRemoteResumeResponse (TransID tid, StatusCode ts, boolean s) {
        if (tid == null || ts == null) {
            return null;
        }
        // Mirrors the suspend response: null checks only, with no isValid check.
        return new UserOperation.RemoteResumeResponse(tid, ts, s);
    }// makeRemoteResumeResponse

    /**
     * Reads the parameters of a reserved message of the given type (as each UserOperation.put
     * writes them) and makes its operation; null when they are malformed.
     */
    UserOperation decode(MessageType type, Decoder d) {
        FilestoreRequestFactoryLV fsrFactory = new FilestoreRequestFactoryLV();
        int b;
        switch (type) {
        case ORIGINATING_TRANSACTION_ID:
            return makeOriginatingTransactionID(d.getTransID());
        case PROXY_PUT_REQUEST:
            ID id = d.available(2) ? d.getLengthID() : null;
            return d.available(2) ? makeProxyPutRequest(id, d.getLV(null), d.getLV(null)) : null;
        case PROXY_MESSAGE_TO_USER:
            return d.available(1) ? makeProxyMessageToUser(d.getLV(null)) : null;
        case PROXY_FILESTORE_REQUEST:
            return d.available(1) ? makeProxyFilestoreRequest(fsrFactory.makeRequest(d.getLV(null))) : null;
        case PROXY_FAULT_HANDLER_OVERRIDE:
            b = d.getByte();
            return b < 0 ? null : makeProxyFaultHandlerOverride(ConditionCode.valueOf(b >> 4), Response.get(b & 0x0F));
        case PROXY_TRANSMISSION_MODE:
            b = d.getByte();
            return b < 0 ? null : makeProxyTransmissionMode(b == 1);
        case PROXY_FLOW_LABEL:
            return d.available(1) ? makeProxyFlowLabel(d.getLV(null)) : null;
        case PROXY_SEGMENTATION_CONTROL:
            b = d.getByte();
            return b < 0 ? null : makeProxySegmentationControl(b == 1);
        case PROXY_PUT_RESPONSE:
            b = d.getByte();
            return b < 0 || ((b >> 2) & 3) > 1 ? null : makeProxyPutResponse(ConditionCode.valueOf(b >> 4),
                    DeliveryCode.valueOf((b >> 2) & 3), FileStatus.valueOf(b & 3));
        case PROXY_FILESTORE_RESPONSE:
            return d.available(1) ? makeProxyFilestoreResponse(fsrFactory.makeResponse(d.getLV(null))) : null;
        case PROXY_PUT_CANCEL:
            return makeProxyPutCancel();
        case DIRECTORY_LISTING_REQUEST:
            return d.available(2) ? makeDirectoryListingRequest(d.getLV(null), d.getLV(null)) : null;
        case DIRECTORY_LISTING_RESPONSE:
            b = d.getByte();
            return d.available(2) ? makeDirectoryListingResponse((b & 0x80) == 0, d.getLV(null), d.getLV(null)) : null;
        case REMOTE_STATUS_REPORT_REQUEST:
            TransID tid = d.getTransID();
            return d.available(1) ? makeRemoteStatusReportRequest(tid, d.getLV(null)) : null;
        case REMOTE_STATUS_REPORT_RESPONSE:
            b = d.getByte();
            return makeRemoteStatusReportResponse(d.getTransID(), StatusCode.valueOf((b >> 6) & 3), (b & 1) != 0);
        case REMOTE_SUSPEND_REQUEST:
            return makeRemoteSuspendRequest(d.getTransID());
        case REMOTE_SUSPEND_RESPONSE:
            b = d.getByte();
            return makeRemoteSuspendResponse(d.getTransID(), StatusCode.valueOf((b >> 5) & 3), (b & 0x80) != 0);
        case REMOTE_RESUME_REQUEST:
            return makeRemoteResumeRequest(d.getTransID());
        case REMOTE_RESUME_RESPONSE:
            b = d.getByte();
            return makeRemoteResumeResponse(d.getTransID(), StatusCode.valueOf((b >> 5) & 3), (b & 0x80) != 0);
        default:
            return null;
        }
    }

}// class UserOperationFactoryLV
