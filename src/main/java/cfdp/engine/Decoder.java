package cfdp.engine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decoder() keeps track of input byte array (ByteArrayInputStream) and the
 * the results of decoding, Result.  Not thread safe.
 *
 * Result -- contain a success flag and list of warning and error messages
 *
 * Class to decode primitives (scalar, ints, and byte arrays) and
 * key CFDP data constructs: LV, ID, TransID, SLV, LengthID and TLV.
 */
public class Decoder {
	private Result result;
	private ByteArrayInputStream bais;
	
	/**
	 * Create a decoder for the entire given buffer with a new result object.
	 */
	Decoder(byte[] buffer) {
		this(buffer, null);
	}
	
	/**
	 * Decode the entire given buffer, adding messages to the given result
	 * object; a new one is created when it is null.
	 */
	Decoder(byte[] buffer, Result result) {
		// Throws a NullPointerException when buffer is null.
		this(buffer, 0, buffer.length, result);
	}
	
	/**
	 * Decode only a portion of the given buffer: start at byte offset 
	 * and continue for given length.
	 */
	Decoder(byte[] buffer, int offset, int length, Result result) {
		// The stream reads from offset up to offset+length; every available() check below counts
		// bytes left within that window only.
		bais = new ByteArrayInputStream(buffer, offset, length); 
		if (result == null)
			result = new Result();
		this.result = result;
	}
	
	
	/**
	 * Check whether decoding was successful, as reported by the result.
	 */
	boolean ok () {
		return result.ok();
	}

	/**
	 * Return the result holding all warning and error messages.
	 */
	Result getResult() {
		return result;
	}
	
	/**
	 * Number of bytes remaining in the input.
	 */
	int available() {
		return bais.available();
	}
	
	boolean available(int n) {
		return available() >= n;
	}
	
	/**
	 * Return the next byte if available. Or return -1.
	 */
	int getByte() {
		if (!available(1)) {
			result.error("getByte: at end of input");
			return -1;
		}
		return bais.read();
	}
	
	/**
	 * Pack up 4 bytes into an int, big-endian order.
	 * @return the next 4 bytes as an integer or -1 for an error
	 */
	int getInt() {
		if (!available(4)) {
			result.error("getInt: insufficient data");
			return -1;
		}
		
		int int0 = getByte();
		int int1 = getByte();
		int int2 = getByte();
		int int3 = getByte();
		// Bytes are 0 to 255 here, so a first byte of 0x80 or more gives a negative int. For bytes
		// FF FF FF FF the value is -1, which is the same as the error return, so callers must use
		// ok() to tell them apart.
		return (int0 << 24) | (int1 << 16) | (int2 << 8) | int3;
	}
	
	/**
	 * Get the length-value pair. The data begins with a byte that is the length
	 * of the data and which is not included in the length; the two together are
	 * the entire LV block. If there was an error (null returned), a 
	 * message is appended to result.  If the length is zero, the value is null.
	 * 
	 * @param label a word or two describing this LV, like Folder Name
	 * @return the LV or null for an error
	 */
	LV getLV(String label) {
		assert available() > 0;
		
		LV lv = null;
		
		if (!available(1))
			result.error("getLV: no length byte available");
		else {
			// Length is one unsigned byte, so a value holds from 0 to 255 bytes.
			int length = getByte();
			if (length > 0) {
				if (!available(length))
					result.error(String.format(
							"getLV: length=%d exceeds available", length));
				else {		
					byte[] value = new byte[length];
					int count = bais.read(value, 0, length);
					assert  count == length;
					lv = LV.create(value, label);
				}			
			}
			else {
				// A zero length byte still produces an LV, with a null value rather than an empty
				// array.
				lv = LV.create(null, label);
			}
		}
		
		return lv;
	}

	/**
	 * Get an LV and set its value as an ASCII string.
	 */
	LV getSLV(String label) {
		LV lv = getLV(label);
		// If lv is non-null then translate value to string and set the 
		// string value...
		if (lv != null) {
			// Bytes of 0x80 or more are not valid US-ASCII and decode as the replacement
			// character.
			String s = new String(lv.copyValue(), StandardCharsets.US_ASCII);	
			lv.setString(s);
		}
		return lv;
	}
	
	/**
	 * A LVID is an LV with a length byte from 1 to 8 followed by 1 to 8 bytes.
	 * This deals with absence of the length byte or goofy (too big or too small)
	 * ID byte-strings.
	 * 
	 * @return the new ID or null for an syntax error
	 */
	ID getLengthID() {
		// Two bytes are the minimum: one length byte and at least one ID byte. Failures here are
		// warnings, not errors, so ok() can still be true after a null return.
		assert available(2);

		if (!available(2)) {
			result.warn("getLengthID: insufficient bytes for mininal ID");
			return null;
		} 
		
		int length = this.getByte();
		final int MIN_ID_DATA_LENGTH = 1;
		final int MAX_ID_DATA_LENGTH = 8;
		if (length < MIN_ID_DATA_LENGTH || length > MAX_ID_DATA_LENGTH) {
			result.warn("getLVID: invalid length " + length);
			return null;
		}
		
		if (!available(length)) {
			result.warn("getLengthID: insufficient bytes for ID of length " 
					+ length);
			return null;
		}
		
		return this.getID(length);
	}
	
	/**
	 * Parse a single TLV: a type byte followed by an LV.
	 * Multiple messages may occur for single TLVs. 
	 * 
	 * @return the TLV object or null
	 */
	TLV getTLV() {
		// Three bytes are the minimum: type, length and one value byte. A TLV whose LV has length
		// zero (only two bytes) is therefore rejected here.
		assert available(3);

		TLV tlv = null;
		
		if (!available(3)) {
			result.error("getTLV: insufficient bytes");
		} else {
			int type = getByte();

			if (type < 0) {
				result.error("getTLV: unable to get type");
			} else {
				LV lv = getLV("TLV data");
				
				if (lv == null) {
					result.error("getTLV: unable to get LV");
				} else {
					tlv = TLV.create(type, lv);
				}
			}
		}
		
		return tlv;
	}
	
	/**
	 * Create an ID from the given number of bytes: an entity ID is one to
	 * eight octets in length. The data itself may be any value but the length
	 * must be from 1 to 8 and that many bytes must be available.
	 * 
	 * @param length number of bytes (user error for outside range 1 to 8)
	 * @return the ID or null for an error
	 */
	ID getID(int length) {
		assert length > 0 && length <= ID.MAX_ID_LENGTH;
		assert available(length);
		
		ID id = null;
		
		if (!available(length))
			result.error("getID: insufficient bytes");
		else {
			byte[] value = new byte[length];
			
			int count = bais.read(value, 0, length);
			assert count == length;
		
			id = ID.create(value);
		}
		
		return id;
	}
	
	/**
	 * Decode a transaction ID: a control byte giving the entity ID and
	 * sequence number lengths, then the entity ID and the sequence number.
	 */
	TransID getTransID() {
		
		if (!available(3)) {
			result.error("getTransID: minimal transaction ID not available");
			return null;
		}
		
		int control = getByte();
		// Bits 6-4 give the entity ID length minus one and bits 2-0 the sequence number length
		// minus one, so each is 1 to 8 bytes. For example, control 0x21 gives entity length 3 and
		// sequence length 2. Bits 7 and 3 are ignored.
		int entity_length = ((control & 0x70) >> 4) + 1;
		int seq_num_length = (control & 0x07) + 1;
		
		if (!available(entity_length + seq_num_length)) {
			result.error("getTransID: insufficient bytes for ID/sequence number");
			return null;
		}
		
		ID id = getID(entity_length);
		// The sequence length is also passed to TransID.create, so the encoded width is kept along
		// with the number.
		long number = getSequenceNumber(seq_num_length);
		
		return TransID.create(id, number, seq_num_length);
	}
	
	/**
	 * Strip out from 1 to 8 bytes, convert them to a long (without sign) where
	 * the first byte is the most signficant.
	 */
	private long getSequenceNumber(int length) {
		assert length > 0 && length <= TransID.MAX_TRANS_SEQ_NUM_LENGTH;
		assert available(length);
		
		long number = 0;
		
		for (int i = 0; i < length; ++i) {
			int next = getByte();
			// Each byte is shifted in most-significant first. For bytes 01 02 the result is 258.
			// With 8 bytes and a first byte of 0x80 or more, the long wraps negative.
			number = number*256 + next;
		}
		
		return number;
	}
}
