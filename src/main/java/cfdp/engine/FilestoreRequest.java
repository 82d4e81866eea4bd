package cfdp.engine;

import java.io.Serializable;

/**
 * A filestore request: an action on one or two paths (TLV type 0).
 */
public class FilestoreRequest implements Serializable {

    /**
     * The actions; the ordinal is the action code on the wire.
     */
    public enum Action {
        CREATE_FILE,
        DELETE_FILE,
        RENAME_FILE,
        APPEND_FILE,
        REPLACE_FILE,
        CREATE_DIR,
        REMOVE_DIR,
        DENY_FILE,
        DENY_DIR;

        /**
         * Does the action name a second file?
         */
        boolean hasSecondPath() {
            return this == RENAME_FILE || this == APPEND_FILE || this == REPLACE_FILE;
        }
    }

    private final Action action;
    private final String firstPath;
    private final String secondPath;

    /**
     * No checks here. FilestoreRequestFactoryLV uses this constructor for decoded requests, whose
     * paths are not checked.
     */
    FilestoreRequest(Action action, String firstPath, String secondPath) {
        this.action = action;
        this.firstPath = firstPath;
        // A second path the action does not use is dropped, so it is never encoded or shown.
        this.secondPath = action.hasSecondPath() ? secondPath : null;
    }

    /**
     * A request for a put (PutInfo.addRequest); the second path is kept only for the actions that
     * name a second file.
     */
    public static FilestoreRequest create(Action action, String firstPath, String secondPath) {
        // Returns null instead of throwing. A second path is required only for rename, append and
        // replace.
        if (action == null || firstPath == null || (action.hasSecondPath() && secondPath == null)) {
            Logger.log_w("FilestoreRequest.create: missing action or path.\n");
            return null;
        }
        return new FilestoreRequest(action, firstPath, secondPath);
    }

    public Action getAction() {
        return action;
    }

    public String getFirstPath() {
        return firstPath;
    }

    public String getSecondPath() {
        return secondPath;
    }

    /**
     * The action code, then the first and (for two-file actions) the second path as LVs; null when
     * a path is too long.
     */
    public LV getLV() {
        Encoder encoder = new Encoder();
        // Action code in the high nibble, with the low nibble 0. For example, RENAME_FILE gives
        // 0x20.
        encoder.putByte(action.ordinal() << 4);
        // If either path cannot be made into an LV, the whole request cannot be encoded and null
        // is returned.
        LV first = Translation.get().makeLV(firstPath);
        if (first == null)
            return null;
        encoder.putLV(first);
        if (secondPath != null) {
            LV second = Translation.get().makeLV(secondPath);
            if (second == null)
                return null;
            encoder.putLV(second);
        }
        // The action byte and both path LVs must together fit in this one LV.
        return LV.create(encoder.toByteArray());
    }

    public TLV getTLV() {
        // Passes getLV's null on to TLV.create unchanged.
        return TLV.create(TLV.FILESTORE_REQUEST, getLV());
    }

    public FilestoreResponse makeResponse(FilestoreResponse.Status status) {
        return new FilestoreResponse(this, status, null);
    }

    public FilestoreResponse makeResponse(FilestoreResponse.Status status, String message) {
        return new FilestoreResponse(this, status, message);
    }

    @Override
    public String toString() {
        return action + "(" + firstPath + (secondPath != null ? ", " + secondPath : "") + ")";
    }
}
