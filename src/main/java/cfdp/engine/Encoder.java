package cfdp.engine;

import java.io.ByteArrayOutputStream;

/**
 * Encodes primitives and CFDP constructs into a byte array; the inverse of Decoder. Not thread
 * safe.
 */
public class Encoder {
	private final Result result = new Result();
	private final ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

	void putByte(int b) {
		// Only the low 8 bits are written, so callers may pass shifted ints without masking.
		baos.write(b & 0xFF);
	}

	/**
	 * Four bytes, big-endian order.
	 */
	void putInt(int i) {
		putByte(i >>> 24);
		putByte(i >>> 16);
		putByte(i >>> 8);
		putByte(i);
	}

	void putData(byte[] data) {
		baos.write(data, 0, data.length);
	}

	void putData(byte[] data, int length) {
		baos.write(data, 0, length);
	}

	void putLV(LV lv) {
		lv.put(this);
	}

	/**
	 * A length byte followed by the ID's bytes (Decoder.getLengthID).
	 */
	void putLengthID(ID id) {
		id.put(this, true);
	}

	/**
	 * A control byte with the ID and sequence number lengths, the ID, then the sequence number
	 * (Decoder.getTransID).
	 */
	void putTransID(TransID transID) {
		// Both lengths are sent minus one in a nibble each, so each must be 1-16 bytes. For
		// example, a 2-byte ID with a 4-byte sequence number gives 0x13.
		int control = ((transID.getSource().getLength() - 1) << 4)
				| (transID.getSequenceNumberLength() - 1);
		putByte(control);
		transID.getSource().put(this, false);
		transID.putSequenceNumberBytes(this);
	}

	void putTLV(TLV tlv) {
		tlv.put(this);
	}

	Result getResult() {
		return result;
	}

	/**
	 * Returns a copy of the bytes so far; the encoder can keep writing afterwards.
	 */
	byte[] toByteArray() {
		return baos.toByteArray();
	}
}
