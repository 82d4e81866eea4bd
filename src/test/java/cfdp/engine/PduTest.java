/*
 * Builds each PDU kind (metadata, file data, EOF, FIN, ACK and NAK) with its own makePDU, then
 * passes the bytes through pdu_c's acceptance check and struct conversion. The decode helper
 * checks the header and the data field length for every PDU, and each test compares the remaining
 * fields or the toString output with what was built, once without CRC and once with it. The
 * rejections test corrupts built PDUs so that each failing check result is reached.
 */
package cfdp.engine;

import static org.junit.jupiter.api.Assertions.*;

import cfdp.engine.ampcs.PduLog;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each PDU kind built by its makePDU and read back by pdu_c, without and with CRC; pdu_c's rejections. */
class PduTest {
    /**
     * ME has the same entity number as the TestClient built in setUp, which is why PDUs addressed
     * to it pass the address check, while entity 25 in rejections does not.
     */
    static final ID ME = ID.create(24), PEER = ID.create(1, 2);

    @BeforeAll
    static void setUp() { new TestClient(24); }

    /** Toward the receiver, this entity is the destination; toward the sender, the source. */
    static HDR hdr(PDUDirection direction, PDUMode mode, boolean crc, ID source, ID dest) {
        HDR h = new HDR();
        h.direction = direction; h.mode = mode; h.applyCRC = crc;
        // The sequence number fits in three bytes but is declared four long, and decode asserts
        // that length 4 comes back.
        h.transID = TransID.create(source, 0x01F203, 4);
        h.dest_id = dest;
        return h;
    }

    static HDR toReceiver(PDUMode mode, boolean crc) { return hdr(PDUDirection.TOWARD_RECEIVER, mode, crc, PEER, ME); }
    static HDR toSender(boolean crc) { return hdr(PDUDirection.TOWARD_SENDER, PDUMode.ACK_MODE, crc, ME, PEER); }

    /** Checks the PDU is accepted, its data field length is exact, and the header decodes as built. */
    static PDU_AS_STRUCT decode(PDU pdu, HDR sent) {
        assertEquals(EPduCheckResult.OK, pdu_c.is_this_pdu_acceptable(pdu));
        // Reads bytes 1 and 2 as a big-endian unsigned length, so 0x01 and 0x2C give 300. Masking
        // with 0xFF keeps a byte such as 0x90 from turning negative.
        int dfl = ((pdu.content[1] & 0xFF) << 8) | (pdu.content[2] & 0xFF);
        // The header length plus this field must equal the whole PDU under both CRC settings, so
        // with CRC the field also counts the check bytes.
        assertEquals(pdu.content.length, pdu_c.m__pdu_layout(pdu).length_of_header + dfl);
        PDU_AS_STRUCT p = new PDU_AS_STRUCT();
        pdu_c.pdu__convert_pdu_to_struct(pdu, p, new PduLog(new ArrayList<>(), true));
        // Comparing two lists checks all five header fields in one assertion; List.of throws on
        // null, so each field must decode to a non-null value.
        assertEquals(List.of(sent.direction, sent.mode, sent.applyCRC, sent.transID, sent.dest_id),
                List.of(p.hdr.direction, p.hdr.mode, p.hdr.applyCRC, p.hdr.transID, p.hdr.dest_id));
        assertEquals(4, p.hdr.transID.getSequenceNumberLength());
        return p;
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void metadataAndFileData(boolean crc) {
        MD md = new MD();
        // The top bit is set, so as a Java int this value is negative, and the size must still
        // come back through its 32-bit field unchanged.
        md.fileSize = 0x80000001;
        md.source_lv = Translation.get().makeLV("src.txt");
        md.dest_lv = Translation.get().makeLV("dir/dst.txt");
        md.filestore_requests.add(FilestoreRequest.create(FilestoreRequest.Action.RENAME_FILE, "a", "b"));
        md.messages_to_user.add(MessageToUser.create(new UserOperationFactory().makeProxyMessageToUser("hi")));
        HDR h = toReceiver(PDUMode.ACK_MODE, crc);
        PDU_AS_STRUCT p = decode(md.makePDU(h, new ArrayList<>()), h);
        assertEquals(FileDirCode.MD_PDU, p.dir_code);
        assertTrue(p.md.file_transfer && p.md.fileSize == 0x80000001);
        assertEquals("MD: 'src.txt' -> 'dir/dst.txt' RENAME_FILE(a, b); ProxyMessageToUser[text=LV:'hi'].", p.md.toString());
        FD fd = new FD();
        // Only the first four of the five buffer bytes are sent because buffer_length is 4, and
        // 0xFF checks that a negative byte survives. The offset 0x80000010, read as unsigned, is
        // 2147483664, which is what toString must print.
        fd.offset = 0x80000010; fd.buffer = new byte[] { 1, 2, 3, (byte) 0xFF, 9 }; fd.buffer_length = 4;
        h = toReceiver(PDUMode.UNACK_MODE, crc);
        p = decode(fd.makePDU(h, new ArrayList<>()), h);
        assertTrue(p.is_this_a_file_data_pdu);
        assertEquals("FD: offset=2147483664, length=4.", p.fd.toString());
        assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0xFF }, p.fd.buffer);
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void eofFinAck(boolean crc) {
        EOF eof = new EOF();
        // The checksum and size have their high bits set, so a sign error in encoding or decoding
        // would show in the toString comparison.
        eof.condition_code = ConditionCode.CANCEL_REQUEST_RECEIVED; eof.file_checksum = 0xDEADBEEF; eof.fileSize = 0xFFFFFFFE;
        HDR h = toReceiver(PDUMode.ACK_MODE, crc);
        PDU_AS_STRUCT p = decode(eof.makePDU(h, new ArrayList<>()), h);
        assertEquals(FileDirCode.EOF_PDU, p.dir_code);
        assertEquals(eof.toString(), p.eof.toString()); // condition, checksum, size
        FIN fin = new FIN();
        fin.condition_code = ConditionCode.FILESTORE_REJECTION; fin.end_system_status = 0;
        fin.delivery_code = DeliveryCode.DATA_INCOMPLETE; fin.file_status = FileStatus.RETAINED_IN_FILESTORE;
        FilestoreRequest rename = FilestoreRequest.create(FilestoreRequest.Action.RENAME_FILE, "old", "new");
        FilestoreRequest delete = FilestoreRequest.create(FilestoreRequest.Action.DELETE_FILE, "gone", null);
        // The two responses differ in action, status and message, and the delete request has no
        // second path, so the toString comparison covers both shapes and their order.
        fin.addResponse(rename.makeResponse(FilestoreResponse.Status.ALREADY_EXISTS, "exists"));
        fin.addResponse(delete.makeResponse(FilestoreResponse.Status.DOES_NOT_EXIST, "no such file"));
        h = toSender(crc);
        p = decode(fin.makePDU(h, new ArrayList<>()), h);
        assertEquals(FileDirCode.FIN_PDU, p.dir_code);
        assertEquals(0, p.fin.end_system_status);
        assertEquals(fin.toString(), p.fin.toString()); // condition, delivery, file status, responses
        ACK ack = new ACK();
        ack.directive_code = FileDirCode.FIN_PDU; ack.directive_subtype_code = 1;
        ack.condition_code = ConditionCode.FILESTORE_REJECTION; ack.status_code = StatusCode.ACTIVE;
        h = toReceiver(PDUMode.ACK_MODE, crc);
        p = decode(ack.makePDU(h, new ArrayList<>()), h);
        assertEquals(FileDirCode.ACK_PDU, p.dir_code);
        // The subtype is checked on its own because the toString comparison below would not catch
        // a wrong subtype.
        assertEquals(1, p.ack.directive_subtype_code);
        assertEquals(ack.toString(), p.ack.toString()); // directive, condition, status
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void nak(boolean crc) {
        // The NAK is built once with the metadata flag set and once without, and both gaps lie
        // inside the scope 5 to 100.
        for (boolean metadataMissing : new boolean[] { true, false }) {
            NAK nak = new NAK(SenderOrReceiver.I_AM_A_RECEIVER);
            nak.is_metadata_missing = metadataMissing;
            nak.start_of_scope = 5; nak.end_of_scope = 100;
            nak.head = gap(10, 20, gap(30, 40, null));
            HDR h = toSender(crc);
            PDU_AS_STRUCT p = decode(nak.makePDU(h, new ArrayList<>()), h);
            assertEquals(FileDirCode.NAK_PDU, p.dir_code);
            assertEquals(nak.toString(), p.nak.toString()); // scope, metadata flag, gaps
        }
    }

    /**
     * Builds one node of a linked gap list; passing an earlier result as next chains them, as in
     * gap(10, 20, gap(30, 40, null)).
     */
    static MyGap gap(int begin, int end, MyGap next) {
        MyGap g = new MyGap(); g.begin = begin; g.end = end; g.next = next; return g;
    }

    static PDU eof(HDR h) { return new EOF().makePDU(h, new ArrayList<>()); }

    @Test
    void rejections() {
        // Eight zero bytes are below the smallest size the check accepts.
        PDU pdu = new PDU(); pdu.content = new byte[8];
        assertEquals(EPduCheckResult.PDU_TOO_SMALL, pdu_c.is_this_pdu_acceptable(pdu));

        assertEquals(0x29B1, CRC16.calculate("123456789".getBytes(), 0, 9)); // CRC-16/CCITT, preset 0xFFFF
        pdu = eof(toReceiver(PDUMode.ACK_MODE, true));
        // Flips one bit four bytes from the end, so the stored CRC no longer matches the content.
        pdu.content[pdu.content.length - 4] ^= 0x10;
        assertEquals(EPduCheckResult.PDU_CRC_ERROR, pdu_c.is_this_pdu_acceptable(pdu));

        ID other = ID.create(25);
        // Toward the receiver, the destination decides whether the PDU is local; toward the
        // sender, the transaction's source does. Putting entity 25 in either place gets the PDU
        // rejected.
        assertEquals(EPduCheckResult.PDU_NOT_ADDRESSED_TO_LOCAL_ENTITY, pdu_c.is_this_pdu_acceptable(
                eof(hdr(PDUDirection.TOWARD_RECEIVER, PDUMode.ACK_MODE, false, PEER, other))));
        assertEquals(EPduCheckResult.PDU_NOT_ADDRESSED_TO_LOCAL_ENTITY, pdu_c.is_this_pdu_acceptable(
                eof(hdr(PDUDirection.TOWARD_SENDER, PDUMode.ACK_MODE, false, other, ME))));

        pdu = eof(toReceiver(PDUMode.ACK_MODE, false));
        // The first byte after the header is the directive code, and here it is overwritten with a
        // value the check does not accept.
        pdu.content[pdu_c.m__pdu_layout(pdu).length_of_header] = 0x0D;
        assertEquals(EPduCheckResult.PDU_HAS_INVALID_FILE_DIRECTIVE_CODE, pdu_c.is_this_pdu_acceptable(pdu));

        FD fd = new FD();
        fd.buffer = new byte[0];
        pdu = fd.makePDU(toReceiver(PDUMode.UNACK_MODE, false), new ArrayList<>());
        // Byte 2 is the low byte of the data field length. Setting it to 2 leaves fewer data field
        // bytes than the offset needs.
        pdu.content[2] = 2; // a data field too short for the offset
        assertEquals(EPduCheckResult.PDU_FILE_DATA_TOO_SMALL_FOR_OFFSET, pdu_c.is_this_pdu_acceptable(pdu));
    }
}
