/*
 * A decoded PDU holds a header and one field per body kind. is_this_a_file_data_pdu, and otherwise
 * dir_code, picks which body field is meaningful. toString prints the header's transID followed
 * only by that body, or a note naming an unrecognized directive code, so hdr must be set before
 * printing.
 */
package cfdp.engine;

class PDU_AS_STRUCT {

    HDR hdr;

    boolean is_this_a_file_data_pdu;

    FileDirCode dir_code;

    MD md;
    FD fd;
    EOF eof;
    FIN fin;
    ACK ack;
    NAK nak;

    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("(");
        sb.append(hdr.transID);
        sb.append(") ");
        if (is_this_a_file_data_pdu) {
            sb.append(fd);
        } else {
            if (dir_code == FileDirCode.MD_PDU) {
                sb.append(md);

            } else if (dir_code == FileDirCode.EOF_PDU) {
                sb.append(eof);

            } else if (dir_code == FileDirCode.FIN_PDU) {
                sb.append(fin);

            } else if (dir_code == FileDirCode.ACK_PDU) {
                sb.append(ack);

            } else if (dir_code == FileDirCode.NAK_PDU) {
                sb.append(nak);

            } else {
                sb.append("(unrecognized Directive Code = ");
                sb.append(dir_code);
                sb.append(").");
            }
        }
        return sb.toString();
    }
}
