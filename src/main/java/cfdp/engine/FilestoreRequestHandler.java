package cfdp.engine;

/**
 * Carries out the filestore requests that arrive in Metadata PDUs.
 */
public interface FilestoreRequestHandler {
    /**
     * Called once for each filestore request of the MD after delivery; a null response is left out
     * of the FIN.
     */
    FilestoreResponse handle(FilestoreRequest request);
}
