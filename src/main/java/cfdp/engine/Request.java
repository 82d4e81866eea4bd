package cfdp.engine;

import cfdp.engine.ampcs.RequestResult;

//  A request for the Engine to perform.
public class Request {

    //  What functional API to perform.
    public RequestType type;

    //  Which machines the request applies to.
    public RequestScope scope;

    //  What information is needed for REQ_PUT ?
    public PutInfo put = new PutInfo();

    //  What information is needed to determine which transaction
    //  to act on, assuming just the transID is not enough.
    public TransID transID;
    public ID entityID;

    //  Directory for save.
    public String dir;

    //  If this is not null, then the request result will be found
    //  here.
    public RequestResult resultRef;

    /**
     * REQ_PUT and REQ_SAVE print their own details and ignore scope. For the other types, only a
     * non-null scope is printed.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        if (type == RequestType.REQ_PUT) {
            sb.append(':').append(put);
        } else if (type == RequestType.REQ_SAVE) {
            sb.append(" to ").append(dir);
        } else if (scope != null) {
            switch (scope) {
                case ALL:
                    sb.append(":ALL");
                    break;
                case TRANSACTION:
                    sb.append(':').append(transID);
                    break;
                case ENTITY:
                    sb.append(':').append(entityID);
                    break;
                case CLASS_1:
                case CLASS_2:
                    sb.append(':').append(scope);
                    break;
            }
        }
        return sb.toString();
    }
}
