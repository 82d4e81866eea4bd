package cfdp.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything needed for a put: the destination, the files, the filestore requests and the messages
 * to the user.
 */
public class PutInfo {

    public ID dest_id;
    public boolean ack_required;
    public String source_file_name;
    public boolean file_transfer;
    public Long user_provided_session_key;
    public String dest_file_name;
    LV source_lv;
    LV dest_lv;

    List<FilestoreRequest> filestore_requests = new ArrayList<>(10);
    List<MessageToUser> messages_to_user = new ArrayList<>(10);

    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("PutInfo[");
        sb.append("ack=").append(ack_required);
        if (file_transfer) {
            sb.append(",source=").append(source_file_name);
            if (dest_file_name != null) {
                sb.append(",dest=").append(dest_file_name);
            }
        }
        for (FilestoreRequest request : filestore_requests) {
            sb.append(',').append(request);
        }
        for (MessageToUser message : messages_to_user) {
            sb.append(',').append("user=").append(message);
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * A null request is rejected with a warning and returns false.
     */
    public boolean addRequest(FilestoreRequest request) {
        if (request == null) {
            Logger.log_w("PutInfo.addRequest: null request.\n");
            return false;
        }
        filestore_requests.add(request);
        return true;
    }

    public boolean addMessage(MessageToUser message) {
        if (message == null) {
            Logger.log_w("PutInfo.addMessage: null message.\n");
            return false;
        }
        messages_to_user.add(message);
        return true;
    }

    //  The return is the number of bytes required to store the
    //  source and destination LVs and all the TLVs.
    //  A return value of -1 means these LVs have not been defined.
    int getEncodedSize() {
        if (source_lv == null || dest_lv == null) {
            //  Not defined yet.
            return -1;
        }

        int length = 0;

        length += source_lv.getEncodedSize();
        length += dest_lv.getEncodedSize();

        for (FilestoreRequest fsr : filestore_requests) {
            length += fsr.getTLV().getEncodedSize();
        }

        for (MessageToUser m : messages_to_user) {
            length += m.getTLV().getEncodedSize();
        }

        return length;
    }

    //  Return true if this info is "empty" in the sense that there is no
    //  source file to copy, no filestore requests to be performed, and
    //  no messages-to-user to send.
    boolean isEmpty() {
        // Metadata-only puts count as non-empty when they carry requests or messages. A source
        // name is ignored when file_transfer is false.
        boolean empty = true; // assume nothing to do.
        if (file_transfer && source_file_name != null) {
            empty = false;
        } else if (!filestore_requests.isEmpty()) {
            empty = false;
        } else if (!messages_to_user.isEmpty()) {
            empty = false;
        }
        return empty;
    }
}
