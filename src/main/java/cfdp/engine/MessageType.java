package cfdp.engine;

/**
 * The reserved CFDP message types, each with its code on the wire.
 */
public enum MessageType {
    PROXY_PUT_REQUEST(0x00),
    PROXY_MESSAGE_TO_USER(0x01),
    PROXY_FILESTORE_REQUEST(0x02),
    PROXY_FAULT_HANDLER_OVERRIDE(0x03),
    PROXY_TRANSMISSION_MODE(0x04),
    PROXY_FLOW_LABEL(0x05),
    PROXY_SEGMENTATION_CONTROL(0x06),
    PROXY_PUT_RESPONSE(0x07),
    PROXY_FILESTORE_RESPONSE(0x08),
    PROXY_PUT_CANCEL(0x09),
    ORIGINATING_TRANSACTION_ID(0x0A),
    /**
     * For directory listing, status report, suspend and resume, each response code is its request
     * code plus one.
     */
    DIRECTORY_LISTING_REQUEST(0x10),
    DIRECTORY_LISTING_RESPONSE(0x11),
    REMOTE_STATUS_REPORT_REQUEST(0x20),
    REMOTE_STATUS_REPORT_RESPONSE(0x21),
    REMOTE_SUSPEND_REQUEST(0x30),
    REMOTE_SUSPEND_RESPONSE(0x31),
    REMOTE_RESUME_REQUEST(0x38),
    REMOTE_RESUME_RESPONSE(0x39);

    private final int code;

    MessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type with this code, or null for a code that is not a reserved one.
     */
    static MessageType valueOf(int code) {
        for (MessageType t : values())
            if (t.code == code)
                return t;
        return null;
    }
}
