package cfdp.engine;

import java.io.Serializable;
import java.util.List;

/**
 * The fixed PDU header: the layout pdu_c reads. The source and destination IDs share one length,
 * the shorter one padded with leading zeros.
 */
class HDR implements Serializable {
    static final int VERSION = 1;

    PDUType pdu_type = PDUType.FILE_DIR_PDU;
    PDUDirection direction = PDUDirection.TOWARD_RECEIVER;
    PDUMode mode = PDUMode.ACK_MODE;
    boolean applyCRC;
    TransID transID;
    ID dest_id;

    /**
     * Starts a PDU: the header with a zero data field length, then the directive code; a null
     * code starts a file data PDU.
     */
    Encoder getEncoder(FileDirCode dir_code, List<String> pduLogEntry) {
        Encoder encoder = new Encoder();
        // The version is in the top three bits. 0x10 marks file data, 0x08 toward sender, 0x04
        // unacknowledged and 0x02 CRC present.
        int b = VERSION << 5;
        if (dir_code == null)
            b |= 0x10;
        if (direction == PDUDirection.TOWARD_SENDER)
            b |= 0x08;
        if (mode == PDUMode.UNACK_MODE)
            b |= 0x04;
        if (applyCRC)
            b |= 0x02;
        encoder.putByte(b);
        // These two bytes hold the data field length; finishPDU overwrites them once the size is
        // known.
        encoder.putByte(0);
        encoder.putByte(0);
        ID source = transID.getSource();
        // Both IDs are written at the longer length so that the single length field covers both.
        int id_length = Math.max(source.getLength(), dest_id.getLength());
        // Lengths are stored minus one; a 2-byte ID with a 4-byte sequence number gives 0x13.
        encoder.putByte(((id_length - 1) << 4) | (transID.getSequenceNumberLength() - 1));
        putID(encoder, source, id_length);
        transID.putSequenceNumberBytes(encoder);
        putID(encoder, dest_id, id_length);
        pduLogEntry.add("version=" + VERSION);
        pduLogEntry.add(dir_code == null ? "pduType=FileData" : "pduType=FileDirective");
        pduLogEntry.add(direction == PDUDirection.TOWARD_SENDER ? "direction=TowardSender" : "direction=TowardReceiver");
        pduLogEntry.add("mode=" + (mode == PDUMode.ACK_MODE ? "Ack" : "Unack"));
        pduLogEntry.add("crcPresent=" + applyCRC);
        if (dir_code != null)
            encoder.putByte(dir_code.ordinal());
        return encoder;
    }

    private static void putID(Encoder encoder, ID id, int length) {
        for (int i = id.getLength(); i < length; i++)
            encoder.putByte(0);
        id.put(encoder, false);
    }

    /**
     * Ends a PDU: sets the data field length and appends the CRC when applyCRC is set.
     */
    PDU finishPDU(Encoder encoder, List<String> pduLogEntry) {
        byte[] content = encoder.toByteArray();
        // Rebuilt from byte 3: four fixed bytes, two IDs and the sequence number. For 0x13 that is
        // 4 + 2*2 + 4 = 12.
        int header_length = 4 + 2 * (((content[3] & 0x70) >> 4) + 1) + (content[3] & 0x07) + 1;
        // The data field is everything after the header, including the directive code, plus the
        // two CRC bytes.
        int data_field_length = content.length - header_length + (applyCRC ? 2 : 0);
        if (applyCRC)
            content = java.util.Arrays.copyOf(content, content.length + 2);
        content[1] = (byte) (data_field_length >> 8);
        content[2] = (byte) data_field_length;
        if (applyCRC) {
            // The CRC is computed after the length bytes are set, so the length is covered by it.
            int crc = CRC16.calculate(content, 0, content.length - 2);
            content[content.length - 2] = (byte) (crc >> 8);
            content[content.length - 1] = (byte) crc;
        }
        pduLogEntry.add("dataFieldLen=" + data_field_length);
        PDU pdu = new PDU();
        pdu.content = content;
        return pdu;
    }

    @Override
    public String toString() {
        return "HDR:" + pdu_type + ',' + direction + ',' + mode + (applyCRC ? ",crc," : ",") + transID + "->" + dest_id;
    }
}
