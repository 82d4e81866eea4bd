/*
 * Holds the fields of an end-of-file PDU and encodes them after the header as a condition byte
 * followed by the checksum and the file size, each four bytes big-endian.
 */
package cfdp.engine;

import java.io.Serializable;
import java.util.List;

/**
 * End-of-file PDU contents.
 */
class EOF implements Serializable {
	ConditionCode condition_code = ConditionCode.NO_ERROR;
	int spare;
	int file_checksum;
	int fileSize;

	@Override
	public String toString() {
		// The size prints unsigned, so a size of 2^31 bytes or more, held as a negative int, still
		// prints correctly.
		return "EOF: " + condition_code + ", checksum=" + String.format("0x%08x", file_checksum)
				+ ", size=" + Integer.toUnsignedString(fileSize) + ".";
	}

	PDU makePDU(HDR hdr, List<String> pduLogEntry) {
		Encoder encoder = hdr.getEncoder(FileDirCode.EOF_PDU, pduLogEntry);
		pduLogEntry.add("fileDirective=EOF");
		encoder.putByte((condition_code.ordinal() << 4) | (spare & 0x0F));
		encoder.putInt(file_checksum);
		encoder.putInt(fileSize);
		pduLogEntry.add("conditionCode=" + condition_code.ordinal());
		pduLogEntry.add("fileChecksum=" + String.format("0x%08x", file_checksum));
		pduLogEntry.add("fileSize=" + Integer.toUnsignedString(fileSize));
		return hdr.finishPDU(encoder, pduLogEntry);
	}
}
