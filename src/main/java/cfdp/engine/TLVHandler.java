package cfdp.engine;

/**
 * Takes each kind of TLV that TLVResolver finds.
 */
interface TLVHandler {
    boolean handle(TLV tlv);

    /**
     * The one handler that returns a result, the response to the request.
     */
    FilestoreResponse handle(FilestoreRequest fsr);

    boolean handle(FilestoreResponse fsr);

    boolean handle(MessageToUser m);
}
