/*
 * Resolves a TLV by its type code. resolve builds an Answer with at most one field set, using the
 * filestore request factory or message factory from the shared Context, and Answer.apply later
 * passes that one result to the matching TLVHandler method. ok tells whether resolve produced
 * anything.
 */
package cfdp.engine;

/**
 * Turns a TLV into what it carries: a filestore request, a filestore response, a message to user,
 * or (for any other type) the TLV itself.
 */
class TLVResolver {
    private final Context context;

    TLVResolver(Context context) {
        this.context = context;
    }

    /**
     * What resolve found; apply hands it to a TLVHandler.
     */
    static class Answer {
        TLV tlv;
        FilestoreRequest filestore_request;
        FilestoreResponse filestore_response;
        MessageToUser message;

        /**
         * False when a factory gave null for a known type, since then no field was set.
         */
        boolean ok() {
            return tlv != null || filestore_request != null || filestore_response != null || message != null;
        }

        void apply(TLVHandler handler) {
            // Checks in a fixed order and calls only the first non-null field; the handlers'
            // return values are dropped.
            if (filestore_request != null)
                handler.handle(filestore_request);
            else if (filestore_response != null)
                handler.handle(filestore_response);
            else if (message != null)
                handler.handle(message);
            else if (tlv != null)
                handler.handle(tlv);
        }

        @Override
        public String toString() {
            if (filestore_request != null)
                return filestore_request.toString();
            if (filestore_response != null)
                return filestore_response.toString();
            if (message != null)
                return message.toString();
            // With no field set this returns the string "null".
            return String.valueOf(tlv);
        }
    }

    Answer resolve(TLV tlv) {
        Answer answer = new Answer();
        switch (tlv.getType()) {
            case TLV.FILESTORE_REQUEST:
                answer.filestore_request = context.getFilestoreRequestFactoryLV().makeRequest(tlv.getLV());
                break;
            case TLV.FILESTORE_RESPONSE:
                answer.filestore_response = context.getFilestoreRequestFactoryLV().makeResponse(tlv.getLV());
                break;
            case TLV.MESSAGE_TO_USER:
                answer.message = MessageToUser.create(tlv.getLV(), context.getMessageFactoryLV());
                break;
            default:
                // Unrecognised types keep the raw TLV so a handler can still see them.
                answer.tlv = tlv;
                break;
        }
        return answer;
    }
}
