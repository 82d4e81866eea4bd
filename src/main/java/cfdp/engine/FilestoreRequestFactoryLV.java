/*
 * Decodes the value of a filestore request or response TLV. Its first byte holds the action code
 * in the high nibble. One or two file names follow as LVs, and a response may add a message LV.
 * Both methods return null for a value that is too short, for an action code with no Action, or
 * when the decoder reports a failure.
 */
package cfdp.engine;

/**
 * Builds FilestoreRequests and FilestoreResponses from the LVs of their TLVs.
 */
class FilestoreRequestFactoryLV {

    /**
     * The request in a filestore request TLV's value, or null when it is malformed.
     */
    FilestoreRequest makeRequest(LV lv) {
        Decoder decoder = lv.getDecoder();
        if (!decoder.available(2))
            return null;
        // Only nine actions exist, so codes 9 to 15 are rejected; the low nibble is not used for
        // requests.
        int code = decoder.getByte() >> 4;
        if (code >= FilestoreRequest.Action.values().length)
            return null;
        FilestoreRequest.Action action = FilestoreRequest.Action.values()[code];
        LV first = decoder.getSLV("first file name");
        // A second name is read only for rename, append and replace, and only when bytes remain;
        // if it is missing, the request is null.
        LV second = action.hasSecondPath() && decoder.available() > 0 ? decoder.getSLV("second file name") : null;
        if (first == null || (action.hasSecondPath() && second == null) || !decoder.ok())
            return null;
        return new FilestoreRequest(action, first.getString(), second == null ? null : second.getString());
    }

    /**
     * The response in a filestore response TLV's value, or null when it is malformed.
     */
    FilestoreResponse makeResponse(LV lv) {
        Decoder decoder = lv.getDecoder();
        if (!decoder.available(3))
            return null;
        int b = decoder.getByte();
        if ((b >> 4) >= FilestoreRequest.Action.values().length)
            return null;
        FilestoreRequest.Action action = FilestoreRequest.Action.values()[b >> 4];
        LV first = decoder.getSLV("first file name");
        LV second = action.hasSecondPath() && decoder.available() > 0 ? decoder.getSLV("second file name") : null;
        LV message = decoder.available() > 0 ? decoder.getSLV("message") : null;
        // Unlike a request, a response is still built when a two-file action lacks its second
        // name.
        if (first == null || !decoder.ok())
            return null;
        String secondPath = (second == null || second.getLength() == 0) ? null : second.getString();
        String text = (message == null || message.getLength() == 0) ? null : message.getString();
        FilestoreRequest request = new FilestoreRequest(action, first.getString(), secondPath);
        // The status comes from the low nibble and is decoded together with the action.
        return new FilestoreResponse(request, FilestoreResponse.Status.valueOf(action, b & 0x0F), text);
    }
}
