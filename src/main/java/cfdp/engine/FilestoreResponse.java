/*
 * Pairs a filestore request with its outcome and an optional message, and encodes the pair as an
 * LV or TLV. The first byte puts the action's ordinal in the high nibble and the status code in
 * the low nibble, and then the paths and the message follow as LVs. Status.code maps a status to a
 * number that depends on the action, and valueOf maps a number back to a status.
 */
package cfdp.engine;

import java.io.Serializable;

/**
 * The outcome of a filestore request (TLV type 1).
 */
public class FilestoreResponse implements Serializable {

    /**
     * The outcomes; code(action) gives the standard's status code for each action.
     */
    public enum Status {
        SUCCESSFUL,
        NOT_ALLOWED,
        DOES_NOT_EXIST,
        DOES_NOT_EXIST_2,
        ALREADY_EXISTS,
        CANNOT_BE_CREATED,
        NOT_PERFORMED;

        int code(FilestoreRequest.Action action) {
            switch (this) {
                case SUCCESSFUL:
                    return 0;
                case DOES_NOT_EXIST:
                case CANNOT_BE_CREATED:
                    return 1;
                case DOES_NOT_EXIST_2:
                case ALREADY_EXISTS:
                    return 2;
                // NOT_ALLOWED is the only status whose code depends on the action: 1 for the two
                // create actions, 2 for delete, remove and deny, and 3 for the rest.
                case NOT_ALLOWED:
                    switch (action) {
                        case CREATE_FILE:
                        case CREATE_DIR:
                            return 1;
                        case DELETE_FILE:
                        case REMOVE_DIR:
                        case DENY_FILE:
                        case DENY_DIR:
                            return 2;
                        default:
                            return 3;
                    }
                // NOT_PERFORMED is the only status left for this branch.
                default:
                    return 15;
            }
        }

        /**
         * The first status that has this code for the action.
         */
        static Status valueOf(FilestoreRequest.Action action, int code) {
            // Without this check the scan would find DOES_NOT_EXIST_2 first for code 2, because
            // NOT_ALLOWED gives RENAME_FILE code 3.
            if (code == 2 && action == FilestoreRequest.Action.RENAME_FILE)
                return ALREADY_EXISTS;
            // Without this check the scan would return NOT_ALLOWED, which is declared before
            // CANNOT_BE_CREATED and also gives CREATE_DIR code 1.
            if (code == 1 && action == FilestoreRequest.Action.CREATE_DIR)
                return CANNOT_BE_CREATED;
            for (Status s : values())
                if (s.code(action) == code)
                    return s;
            // Reached for a code that no status produces for this action, such as 7.
            return NOT_PERFORMED;
        }
    }

    private final FilestoreRequest request;
    private final Status result;
    private final String message;

    /**
     * The message may be null; toString and getLV both allow for that.
     */
    FilestoreResponse(FilestoreRequest request, Status result, String message) {
        this.request = request;
        this.result = result;
        this.message = message;
    }

    public FilestoreRequest getRequest() {
        return request;
    }

    public Status getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The action and status codes, the request's paths and the message as LVs; null when a text is
     * too long.
     */
    public LV getLV() {
        Encoder encoder = new Encoder();
        // For example, an action with ordinal 1 and status code 2 give the byte 0x12.
        encoder.putByte((request.getAction().ordinal() << 4) | result.code(request.getAction()));
        // Only actions with a second path carry three LVs; the others carry the first path and the
        // message.
        String[] texts = request.getAction().hasSecondPath()
                ? new String[] { request.getFirstPath(), request.getSecondPath(), message }
                : new String[] { request.getFirstPath(), message };
        for (String s : texts) {
            // A null path or message is written as LV.EMPTY. A null from makeLV aborts the whole
            // encoding.
            LV lv = (s == null) ? LV.EMPTY : Translation.get().makeLV(s);
            if (lv == null)
                return null;
            encoder.putLV(lv);
        }
        return LV.create(encoder.toByteArray());
    }

    public TLV getTLV() {
        return TLV.create(TLV.FILESTORE_RESPONSE, getLV());
    }

    @Override
    public String toString() {
        return "FilestoreResponse[" + request + "," + result + (message != null ? "," + message : "") + "]";
    }
}
