/*
 * Converts between strings and LVs as US-ASCII bytes. Every overload ignores the action, message
 * type and code it is given and behaves like the plain string form.
 */
package cfdp.engine;

import java.nio.charset.StandardCharsets;

/**
 * Names and texts as US-ASCII LVs.
 */
class ASCIITranslation implements Translation {

    /**
     * A null string (no name) gives an empty LV.
     */
    @Override
    public LV makeLV(String string) {
        if (string == null)
            string = "";
        // Characters outside US-ASCII are encoded as '?', but the original string is still
        // attached, so getString can differ from the bytes sent; a null from LV.create is returned
        // as it is.
        LV lv = LV.create(string.getBytes(StandardCharsets.US_ASCII));
        if (lv != null)
            lv.setString(string);
        return lv;
    }

    @Override
    public LV makeLV(FilestoreRequest.Action action, String file, int code) {
        return makeLV(file);
    }

    @Override
    public LV makeLV(MessageType msgType, String txt, int code) {
        return makeLV(txt);
    }

    @Override
    public boolean resolve(LV lv) {
        if (lv == null)
            return false;
        // The decoded text is cached on the LV, so a later resolve reuses it.
        if (lv.getString() == null)
            lv.setString(new String(lv.copyValue(), StandardCharsets.US_ASCII));
        return true;
    }

    @Override
    public boolean resolve(FilestoreRequest.Action action, LV lv, int code) {
        return resolve(lv);
    }

    @Override
    public boolean resolve(MessageType msgType, LV lv, int code) {
        return resolve(lv);
    }
}
