/*
 * Tracks the byte ranges a transaction is still missing and turns them into NAK PDUs. The ranges
 * are kept as a singly linked list of MyGap starting at head. A flag marks missing metadata, and a
 * scope gives the range the NAK covers. The string and count methods walk the list read-only. The
 * two makePDU variants write the scope and then the segments in list order. When the flag is set,
 * missing metadata is sent first as a 0-0 segment and uses up one of the per-PDU slots set by
 * DefaultManager.mib.maxGapsPerNakPDU().
 */
package cfdp.engine;

import java.io.Serializable;
import java.util.List;

class NAK implements Serializable {

    /**
     * The scope bounds are written as the NAK's scope, and how_many_bytes_received takes their
     * difference as the total length.
     */
    int start_of_scope = 0;
    int end_of_scope = 0;
    /**
     * Counts as one extra entry in both makePDU variants. It is cleared only through
     * metadata_sent_or_received.
     */
    boolean is_metadata_missing;

    /**
     * A receiver starts out assuming it has not yet seen metadata, and any other role starts with
     * the flag clear.
     */
    NAK(SenderOrReceiver sender_or_receiver) {
        if (sender_or_receiver == SenderOrReceiver.I_AM_A_RECEIVER) {
            is_metadata_missing = true;
        } else {
            is_metadata_missing = false;
        }
    }

    /**
     * A null head means there are no file-data gaps, though metadata may still be missing.
     */
    MyGap head = null;

    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("Nak: ");
        sb.append(list_as_string());
        sb.append(".");
        return sb.toString();
    }

    /**
     * Counts list nodes only, so a missing-metadata entry is not included.
     */
    int how_many_filedata_gaps() {
        int how_many_gaps = 0;
        for (MyGap p = head; p != null; p = p.next) {
            ++how_many_gaps;
        }
        return how_many_gaps;
    }

    /**
     * Unlike hasGaps, this also treats missing metadata as something still outstanding.
     */
    boolean is_list_empty() {
        if (is_metadata_missing) {
            return false;
        } else if (head != null) {
            return false;
        }
        return true;
    }

    static final int LONGEST_STRING = 256;

    /**
     * Once fewer than 64 characters of room remain and more gaps follow, it writes "..." and then
     * prints only the final gap. Example: with 40 gaps this gives "(0-5000) 10-20 ... 4900-4950
     * (40 total gaps)".
     */
    String list_as_string() {
        boolean out_of_room = false;
        StringBuilder sb = new StringBuilder(LONGEST_STRING);
        sb.append('(').append(start_of_scope).append('-').append(end_of_scope).append(')');
        if (is_metadata_missing == true) {
            sb.append(" Metadata");
        }
        if (head != null) {
            for (MyGap p = head; p != null; p = p.next) {
                if (!out_of_room) {
                    // The p.next check means the last gap is printed normally even when the text
                    // is near the limit.
                    if (p.next != null && sb.length() + 64 >= LONGEST_STRING) {   //  Add 64 to allow for next segment.
                        out_of_room = true;
                        sb.append(" ").append("...").append(" ");
                    } else {
                        sb.append(' ').append(p.begin).append('-').append(p.end);
                    }
                } else {
                    if (p.next == null) {
                        sb.append(' ').append(p.begin).append('-').append(p.end);
                    }
                }
            }
        }

        sb.append(String.format(" (%d total gaps)", how_many_filedata_gaps()));

        return sb.toString();
    }

    /**
     * The check runs after a gap is appended, so the result can exceed max_string_length by up to
     * one gap's text.
     */
    String gaps_as_string(int max_string_length) {
        boolean first_gap = true;
        StringBuilder sb = new StringBuilder(256);
        if (head == null) {
            return "(no gaps)";
        }
        for (MyGap p = head; p != null; p = p.next) {
            if (!first_gap) {
                sb.append(' ');
            }
            sb.append(p.begin).append('-').append(p.end);
            if (sb.length() > max_string_length) {
                break;
            }
            first_gap = false;
        }
        return sb.toString();
    }

    void metadata_sent_or_received() {
        is_metadata_missing = false;
    }

    /**
     * Sums end minus begin as an int. Example: gaps 10-20 and 30-35 give 10 + 5 = 15.
     */
    int how_many_bytes_missing() {
        int answer = 0;

        if (head == null) {
            return answer;
        }

        for (MyGap gap = head; gap != null; gap = gap.next) {
            if (gap.end == gap.begin) {
                ;
            } else {
                answer += gap.end - gap.begin;
            }
        }

        return answer;
    }

    /**
     * Example: scope 0-100 with 15 bytes missing gives 100 - 15 = 85.
     */
    int how_many_bytes_received() {
        int total_without_gaps = end_of_scope - start_of_scope;
        return total_without_gaps - how_many_bytes_missing();
    }

    boolean hasGaps() {
        return head != null;
    }

    /**
     * The whole list goes into one PDU, cut to the MIB limit, and later gaps are simply left out.
     * Example: a limit of 4, metadata missing and 5 gaps make 6 entries, so this sends 0-0 plus
     * the first 3 gaps.
     */
    PDU makePDU(HDR hdr, List<String> pduLogEntry) {
        Encoder encoder = hdr.getEncoder(FileDirCode.NAK_PDU, pduLogEntry);
        pduLogEntry.add("fileDirective=NAK");

        int maxGapsAllowed = DefaultManager.mib.maxGapsPerNakPDU();

        int how_many_gaps = how_many_filedata_gaps();
        if (is_metadata_missing) {
            ++how_many_gaps;
        }

        // A limit of zero or less means no cap. A count exactly equal to the limit is logged but
        // left unchanged.
        if (maxGapsAllowed > 0 && how_many_gaps >= maxGapsAllowed) {
            Logger.log_d(
                    "cfdp_engine: outgoing Nak has first %d of %d total gaps\n",
                    maxGapsAllowed,
                    how_many_gaps
            );
            how_many_gaps = maxGapsAllowed;
        }

        // The full scope is written even when the segments are truncated.
        encoder.putInt(start_of_scope);
        encoder.putInt(end_of_scope);

        pduLogEntry.add("startOfScope=" + start_of_scope);
        pduLogEntry.add("endOfScope=" + end_of_scope);

        if (is_metadata_missing) {
            encoder.putInt(0);
            encoder.putInt(0);
            --how_many_gaps;
            pduLogEntry.add("segment=0-0");
        }

        for (MyGap p = head; p != null; p = p.next) {
            if (how_many_gaps == 0) {
                break;
            }
            encoder.putInt(p.begin);
            encoder.putInt(p.end);
            --how_many_gaps;
            pduLogEntry.add("segment=" + Integer.toUnsignedString(p.begin) + "-" + Integer.toUnsignedString(p.end));
        }

        return hdr.finishPDU(encoder, pduLogEntry);
    }

    /**
     * Builds one NAK of a series that spreads the gaps across several PDUs. info carries the
     * position and the last gap sent from one call to the next, and both are reset after the last
     * PDU. Example: with 10 gaps and a limit of 4, the PDUs carry 4, then 4, then 2. A limit of
     * zero or less means there is no cap, so one PDU carries them all.
     */
    PDU makePDU(HDR hdr, SentGapsInfo info, List<String> pduLogEntry) {
        Encoder encoder = hdr.getEncoder(FileDirCode.NAK_PDU, pduLogEntry);
        pduLogEntry.add("fileDirective=NAK");

        int how_many_gaps = how_many_filedata_gaps();
        if (is_metadata_missing) {
            ++how_many_gaps;
        }

        boolean is_last_pdu = false;
        int maxGapsPerNakPDU = DefaultManager.mib.maxGapsPerNakPDU();
        if (maxGapsPerNakPDU > 0 && how_many_gaps > maxGapsPerNakPDU) {
            // next_gap_position counts the metadata entry too. Example: 8 entries and a limit of 4
            // give 0+4<8, which sends 4. The next call gives 4+4=8, which is not below 8, so it
            // takes the last-PDU branch and sends the remaining 4.
            if (info.next_gap_position + maxGapsPerNakPDU < how_many_gaps) {
                Logger.log_d(
                        "cfdp_engine: outgoing Nak has range %d to %d out of %d total gaps\n",
                        info.next_gap_position,
                        info.next_gap_position + maxGapsPerNakPDU - 1,
                        how_many_gaps
                );
                how_many_gaps = maxGapsPerNakPDU;
                info.next_gap_position += maxGapsPerNakPDU;
                is_last_pdu = false;
            } else {
                Logger.log_d(
                        "cfdp_engine: outgoing Nak has range %d to %d out of %d total gaps\n",
                        info.next_gap_position,
                        how_many_gaps - 1,
                        how_many_gaps
                );
                how_many_gaps -= info.next_gap_position;
                info.next_gap_position = 0;
                is_last_pdu = true;
            }
        } else {
            // Everything fits, so this PDU is both the first and the last in the series.
            is_last_pdu = true;
        }

        //  Segment_begin.
        if (null == info.last_gap_ptr) {
            encoder.putInt(start_of_scope);
            pduLogEntry.add("startOfScope=" + Integer.toUnsignedString(start_of_scope));
        } else {
            encoder.putInt(info.last_gap_ptr.end);
            pduLogEntry.add("startOfScope=" + Integer.toUnsignedString(info.last_gap_ptr.end));
        }

        //  Segment_end.
        if (is_last_pdu) {
            encoder.putInt(end_of_scope);
            pduLogEntry.add("endOfScope=" + Integer.toUnsignedString(end_of_scope));
        } else {
            // This is a dry run over the gaps this PDU will carry, used to find the last one,
            // whose end closes this PDU's scope.
            MyGap cur_gap_ptr = null;
            int gaps_left = how_many_gaps;

            // The metadata slot exists only in the first PDU, so it reduces the gap budget only
            // there.
            if (info.last_gap_ptr == null && is_metadata_missing) {
                --gaps_left;
            }

            MyGap p;
            if (info.last_gap_ptr == null) {
                p = head;
            } else {
                p = info.last_gap_ptr.next;
            }

            for (; p != null; p = p.next) {
                if (gaps_left == 0) {
                    break;
                }
                --gaps_left;
                cur_gap_ptr = p;
            }

            if (cur_gap_ptr != null) {
                encoder.putInt(cur_gap_ptr.end);
                pduLogEntry.add("endOfScope=" + Integer.toUnsignedString(cur_gap_ptr.end));
            } else {
                // As a fallback when no gap is found, the overall end_of_scope is used.
                cfdp.client.Logger.log_e("cfdp_engine: unable to identify current gap for nak");
                encoder.putInt(end_of_scope);
                pduLogEntry.add("endOfScope=" + Integer.toUnsignedString(end_of_scope));
            }
        }

        //  Segments
        MyGap p;
        // The 0-0 metadata segment is written only by the first PDU of a series.
        if (null == info.last_gap_ptr) {
            if (is_metadata_missing) {
                encoder.putInt(0);
                encoder.putInt(0);
                --how_many_gaps;
                pduLogEntry.add("segment=0-0");
            }
            p = head;
        } else {
            p = info.last_gap_ptr.next;
        }

        for (; p != null; p = p.next) {
            if (how_many_gaps == 0) {
                break;
            }
            encoder.putInt(p.begin);
            encoder.putInt(p.end);
            --how_many_gaps;
            // Updated per gap so the next call resumes after it and uses its end as its start of
            // scope.
            info.last_gap_ptr = p;
            pduLogEntry.add("segment=" + Integer.toUnsignedString(p.begin) + "-" + Integer.toUnsignedString(p.end));
        }
        if (is_last_pdu) {
            // Cleared so the next series starts again from head.
            info.last_gap_ptr = null;
        }

        return hdr.finishPDU(encoder, pduLogEntry);
    }
}
