/*
 * Holds a file data PDU's offset and payload and encodes them after a header with no directive
 * code, as a four-byte offset followed by the first buffer_length bytes of buffer.
 */
package cfdp.engine;

import java.util.List;

/**
 * File data PDU contents.
 */
class FD {
	int offset;
	byte[] buffer;
	int buffer_length;

	@Override
	public String toString() {
		return "FD: offset=" + Integer.toUnsignedString(offset) + ", length=" + buffer_length + ".";
	}

	PDU makePDU(HDR hdr, List<String> pduLogEntry) {
		Encoder encoder = hdr.getEncoder(null, pduLogEntry);
		encoder.putInt(offset);
		encoder.putData(buffer, buffer_length);
		pduLogEntry.add("offset=" + Integer.toUnsignedString(offset));
		return hdr.finishPDU(encoder, pduLogEntry);
	}
}
