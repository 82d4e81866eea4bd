/*
 * Parses one whitespace-separated command line into the fields of a caller-supplied Request,
 * returning false for any malformed line. requestFromString dispatches on the first word, in any
 * case, to put, to scoped for the six transaction-control commands, or handles save itself. Each
 * branch sets request.type only after its arguments are accepted. The Client supplies the MIB that
 * decides whether a put needs acknowledgements.
 */
package cfdp.client;

import cfdp.engine.Client;
import cfdp.engine.ID;
import cfdp.engine.PutInfo;
import cfdp.engine.Request;
import cfdp.engine.RequestScope;
import cfdp.engine.RequestType;
import cfdp.engine.TransID;
import cfdp.engine.ampcs.RequestResult;

/**
 * Turns a command line (the requests of client.CFDP's help text) into a Request for the engine.
 */
public class RequestParser {

    private final Client client;

    public RequestParser(Client client) {
        this.client = client;
    }

    /**
     * Fills in the request from the line; returns false when the line is not a valid request.
     */
    public boolean requestFromString(String line, Request request) {
        // A blank line trims to "" and splits into one empty word, which reaches default and
        // returns false.
        String[] args = line.trim().split("\\s+");
        // A new result object is attached even when the line is then rejected.
        request.resultRef = new RequestResult();
        try {
            switch (args[0].toLowerCase()) {
                case "put":
                    return put(args, request);
                case "suspend":
                    return scoped(RequestType.REQ_SUSPEND, args, request, true);
                case "resume":
                    return scoped(RequestType.REQ_RESUME, args, request, true);
                case "cancel":
                    return scoped(RequestType.REQ_CANCEL, args, request, true);
                case "abandon":
                    return scoped(RequestType.REQ_ABANDON, args, request, true);
                case "freeze":
                    return scoped(RequestType.REQ_FREEZE, args, request, false);
                case "thaw":
                    return scoped(RequestType.REQ_THAW, args, request, false);
                case "save":
                    if (args.length > 2) {
                        return false;
                    }
                    // "save" alone leaves dir null; the engine reports that.
                    request.type = RequestType.REQ_SAVE;
                    request.dir = (args.length == 2) ? args[1] : null;
                    return true;
                default:
                    return false;
            }
        } catch (IllegalArgumentException e) {
            // a bad number, or an ID element outside 0-255
            return false;
        }
    }

    // put [-class1] source-file dest-entity [dest-file]
    private boolean put(String[] args, Request request) {
        // For "put -class1 a.txt 7", class1 is true, first is 2 and count is 2, so the destination
        // file name defaults to a.txt and no acknowledgement is asked for.
        boolean class1 = args.length > 1 && args[1].equalsIgnoreCase("-class1");
        int first = class1 ? 2 : 1;
        int count = args.length - first;
        if (count < 2 || count > 3) {
            return false;
        }
        ID dest = NodeUtil.makeID(args[first + 1]);
        if (dest == null) {
            return false;
        }
        request.type = RequestType.REQ_PUT;
        PutInfo put = request.put;
        put.dest_id = dest;
        put.source_file_name = args[first];
        put.dest_file_name = (count == 3) ? args[first + 2] : args[first];
        put.file_transfer = true;
        // Acknowledged mode needs both the absence of -class1 and the MIB's setting for this
        // destination.
        put.ack_required = !class1 && client.getMIB().ackRequired(dest);
        return true;
    }

    // <command> all, or <command> source-entity:number when one transaction is allowed
    private boolean scoped(RequestType type, String[] args, Request request, boolean oneAllowed) {
        if (args.length != 2) {
            return false;
        }
        if (args[1].equalsIgnoreCase("all")) {
            request.scope = RequestScope.ALL;
        } else {
            // With ':' as in the comment above, "23:7" gives source 23 and sequence number 7,
            // while "23" or "1:2:3" gives no source, so the request is rejected.
            String[] parts = args[1].split(String.valueOf(TransID.SEPARATOR));
            ID source = (parts.length == 2) ? NodeUtil.makeID(parts[0]) : null;
            // freeze and thaw pass oneAllowed as false, so they accept only "all".
            if (!oneAllowed || source == null) {
                return false;
            }
            request.scope = RequestScope.TRANSACTION;
            // A non-numeric sequence number throws here, which requestFromString turns into false;
            // scope has already been set by then.
            request.transID = TransID.create(source, Long.parseLong(parts[1]));
        }
        request.type = type;
        return true;
    }
}
