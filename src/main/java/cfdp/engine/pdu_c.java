/*
 * Decodes, validates, classifies and logs CFDP protocol data units held as raw byte arrays, and
 * passes the building of outgoing PDUs to the per-directive struct types. An incoming PDU should
 * pass is_this_pdu_acceptable first, because that check proves the length, optional CRC, directive
 * code and destination before any decoder indexes into the content. what_type and m__is_pdu_sane
 * then classify the PDU and match it against the local role. pdu__convert_pdu_to_struct fills a
 * PDU_AS_STRUCT from the header decoder and the matching directive decoder. All methods are static
 * and keep no state of their own. Each decoder recomputes field offsets from header byte 3 through
 * m__pdu_layout and appends what it decodes to the given PduLog, and limits come from
 * DefaultManager.Core.
 */
package cfdp.engine;

import cfdp.engine.ampcs.PduLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class pdu_c {
	// Smallest PDU length accepted by is_this_pdu_acceptable.
	static final int MINIMUM_VALID_PDU_LENGTH = 9;

	/**
	 * Returns the data field length from header bytes 1 and 2, minus the two trailing CRC bytes
	 * when bit 0x02 of byte 0 is set, so callers get the usable payload size; for example bytes
	 * 0x00 0x14 with the CRC flag give 20 - 2 = 18.
	 */
	private static int m__data_field_length(PDU pdu) {
		boolean has_crc = ((pdu.content[0] & 0x02) != 0);
		int msb = to_u(pdu.content[1]);
		int lsb = to_u(pdu.content[2]);
		// Bytes are masked to unsigned first so a byte such as 0x80 counts as 128 rather than
		// -128.
		int data_field_length = msb * 256 + lsb;
		// above is sum in network byte order; this is not an endian-ness thing.

		if (has_crc) {
			assert (data_field_length >= 2);
			data_field_length -= 2;
		}

		return data_field_length;
	}

	/**
	 * Copies entity_id_length bytes starting at offset into a fresh array and passes them to
	 * ID.create, so the result does not share the PDU's content array.
	 */
	private static ID getID(int entity_id_length, byte[] content, final int offset) {
		final byte[] raw = new byte[entity_id_length];
		for (int i = 0; i < entity_id_length; i++) {
			raw[i] = content[i + offset];
		}
		return ID.create(raw);
	}

	/**
	 * Decodes with the platform default charset, and the caller must keep index +
	 * safe_string_length within content or the constructor throws.
	 */
	private static String getString(final byte[] content, final int index, final int safe_string_length) {
		return new String(content, index, safe_string_length);
	}

	/**
	 * Reads four bytes big-endian; for example 00 00 01 00 gives 256. Values of 2^31 and above
	 * come out negative in the int, which is why callers log them with Integer.toUnsignedString.
	 */
	private static int m__extract_4_byte_int(final byte[] b, int i) {
		int i4 =
				(((b[i + 0] & 0xff) << 24) |
						((b[i + 1] & 0xff) << 16) |
						((b[i + 2] & 0xff) << 8) |
						(b[i + 3] & 0xff));
		return i4;
	}

	/**
	 * Reads the destination field at its fixed layout position after the sequence number, whatever
	 * the direction bit says.
	 */
	private static ID m__dest_id(PDU pdu) {
		PDU_LAYOUT layout = m__pdu_layout(pdu);
		ID dest_id = getID(layout.length_of_dest_id, pdu.content, layout.start_of_dest_id);
		return dest_id;
	}

	/////////////////////////////////////////////////////////////////////////////////
	///																display functions.
	/////////////////////////////////////////////////////////////////////////////////

	static void display_disassembled_pdu(PDU pdu) {
		// Assembles a one-line summary: FD offset/length or the directive code, then transaction,
		// mode, direction and CRC presence.
		StringBuilder sb = new StringBuilder(256);
		sb.append("   Pdu: ");
		PDU_AS_STRUCT p_a_s = new PDU_AS_STRUCT();
		// The PDU is fully decoded into a throwaway PduLog only to get the header transaction and
		// the FD offset and length; nothing recorded there is kept.
		pdu__convert_pdu_to_struct(pdu, p_a_s, new PduLog(
				new ArrayList<String>(), true));

		if (pdu__type(pdu) == PDUType.FILE_DATA_PDU) {
			sb.append("FD, ");
			sb.append(String.format("offset=%d, length=%d, ", p_a_s.fd.offset, p_a_s.fd.buffer_length));
		} else {
			sb.append(pdu__file_dir_code(pdu));
			sb.append(" ");
		}

		sb.append("trans ");
		sb.append(p_a_s.hdr.transID);
		sb.append(' ');

		if (m__mode(pdu) == PDUMode.ACK_MODE) {
			sb.append("(acked, ");
		} else {
			sb.append("(unack, ");
		}

		// Bit 0x08 of byte 0 is the direction bit, and when it is set the PDU travels toward the
		// sender.
		if ((pdu.content[0] & 0x08) != 0) {
			sb.append("S<-R, ");
		} else {
			sb.append("S->R, ");
		}

		if ((pdu.content[0] & 0x02) != 0) {
			sb.append("w/ crc).");
		} else {
			sb.append("no crc).");
		}

		Logger.log_d("%s\n", sb.toString());
	}

	///////////////////////////////////////////////////////////////////////////////
	////												header layout
	///////////////////////////////////////////////////////////////////////////////

	static class PDU_LAYOUT {
		/**
		 * Byte offsets into PDU.content; the source ID always starts right after the four fixed
		 * header bytes.
		 */
		int start_of_source_id;
		int length_of_source_id;
		/**
		 * Lengths come from header byte 3 and are always 1 to 8 bytes, since each is a 3-bit field
		 * plus one.
		 */
		int length_of_trans_seq_num;
		int length_of_dest_id;
		int start_of_trans_seq_num;
		int start_of_dest_id;
		/**
		 * Also the offset of the first data field byte, which is where directive PDUs hold their
		 * directive code.
		 */
		int length_of_header;
	}

	/**
	 * Worked example: byte 3 = 0x21 gives a 3-byte source ID at 4..6, a 2-byte sequence number at
	 * 7..8, a 3-byte destination at 9..11 and a header length of 12. It reads byte 3 without
	 * checking length, so the content must hold at least four bytes.
	 */
	static PDU_LAYOUT m__pdu_layout(PDU pdu) {
		PDU_LAYOUT layout = new PDU_LAYOUT();
		layout.start_of_source_id = 4;
		// entity id length
		layout.length_of_source_id = ((pdu.content[3] & 0x70) >> 4) + 1;
		layout.length_of_trans_seq_num = (pdu.content[3] & 0x07) + 1;
		// The destination ID shares the one ID length field, so it is always the same size as the
		// source ID.
		layout.length_of_dest_id = layout.length_of_source_id;
		layout.start_of_trans_seq_num = layout.start_of_source_id + layout.length_of_source_id;
		layout.start_of_dest_id = layout.start_of_trans_seq_num + layout.length_of_trans_seq_num;
		layout.length_of_header = layout.start_of_dest_id + layout.length_of_dest_id;
		return layout;
	}

	/**
	 * A set bit 0x04 means unacknowledged mode; clear means acknowledged.
	 */
	static PDUMode m__mode(PDU pdu) {
		if ((pdu.content[0] & 0x04) != 0) {
			return PDUMode.UNACK_MODE;
		} else {
			return PDUMode.ACK_MODE;
		}
	}

	private static int to_u(byte b) {
		return b & 0xFF;
	}

	/**
	 * Builds the transaction identity from the source entity ID and the sequence number, read
	 * big-endian into a long; for example sequence bytes 0x01 0x02 give 1 * 256 + 2 = 258. The
	 * sequence length is passed on as well, so the byte width travels with the number.
	 */
	static TransID m__transaction(PDU pdu) {
		PDU_LAYOUT layout = m__pdu_layout(pdu);
		byte[] id = new byte[layout.length_of_source_id];
		int i;
		for (i = 0; i < id.length; i++) {
			id[i] = pdu.content[i + layout.start_of_source_id];
		}
		ID source_id = ID.create(id);
		long number = 0;
		int trans_seq_num_length = layout.length_of_trans_seq_num;
		for (i = 0; i < trans_seq_num_length; i++) {
			number = number * 256 + to_u(pdu.content[i + layout.start_of_trans_seq_num]);
		}
		TransID transID = TransID.create(source_id, number, trans_seq_num_length);
		return transID;
	}

	///////////////////////////////////////////////////////////////////////////////
	///														pdu-filter-functions.
	///////////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////
	// is_this_pdu_acceptable
	///////////////////////////////////////////

	static EPduCheckResult is_this_pdu_acceptable(PDU pdu) {
		//////////////////////////////////////////////////////////////
		//		is the PDU at least "long enough" (sentinel)?
		//	
		//			reject if length < MINIMUM_VALID_PDU_LENGTH
		/////////////////////////////
		if (pdu.content.length < MINIMUM_VALID_PDU_LENGTH) {
			Logger.log_e("cfdp_engine: PDU rejected due to length (%d bytes); must be >= %d.\n", pdu.content.length, MINIMUM_VALID_PDU_LENGTH);
			return EPduCheckResult.PDU_TOO_SMALL;
		}
		//
		/////////////////////////////////////////////////////////////////
		//
		//			is the PDU "actually as long as it claims to be"?
		//
		//		if (datafield_length + size-of-header) isnt <= pdu-raw-length, reject.
		//
		////////////////////
		// length of header:	pdu header is STRUCTURED like this
		//			(version + pdu-type + direction + mode + crc)		1 byte
		//			size of data field									2 bytes
		//			(size of Ids + size of seqnum)						1 byte
		//			source_id											arbitrary.
		//			transaction_seq_num									arbitrary.
		//			dest_id												arbitrary.
		////////////////////////
		int data_field_length =
			(to_u(pdu.content[1]) * 256)
			+ to_u(pdu.content[2]);
		///////////////////
		// sizes id fields
		//////////////////
		int ids_and_seqnum_size_field = to_u(pdu.content[3]);
		int entity_id_length = ((ids_and_seqnum_size_field & 0x70) >> 4) + 1;
		int trans_id_length = ((ids_and_seqnum_size_field & 0x07)) + 1;
		// definition of length-of-pdu-header: 
		int length_of_pdu_header =
			4 						// version,type,crc,... + data field length
			+ 2 * entity_id_length		// two full ids
			+ trans_id_length;			// plus seq num
		// Extra bytes beyond header plus data field are allowed; only a shorter array is rejected.
		if (pdu.content.length < length_of_pdu_header + data_field_length) {
			Logger.log_e("cfdp_engine: PDU rejected due to length (%d bytes); must be >= %d.\n", pdu.content.length, length_of_pdu_header + data_field_length);
			return EPduCheckResult.PDU_LENGTH_LESS_THAN_HEADER_PLUS_DATA_FIELD_LENGTHS;
		}
		//
		//
		//////////////////////////////////////////////////////////////
		//		does the pdu have data-field-length == 0
		//			if so, reject.
		//////////////////////////////
		if (data_field_length == 0) {
			Logger.log_e("cfdp_engine: PDU rejected due to data-field-length (0); must be > 0.\n");
			return EPduCheckResult.PDU_DATA_FIELD_LENGTH_IS_0;
		}
		//
		//////////////////////////////////////////////////////////////
		//		does the pdu claim to have a CRC?
		//		if so, confirm that the CRC yields "zero" syndrome.
		//			if it fails, reject
		/////////////////////////////
		if ((pdu.content[0] & 0x02) != 0) {
			//has a CRC
			if (data_field_length <= 3) {
				// the 2-byte CRC leaves too little room for any data.
				Logger.log_e("cfdp_engine: PDU rejected due to data-field-length (%d); too small for CRC as indicated.\n", data_field_length);
				return EPduCheckResult.PDU_DATA_FIELD_TOO_SMALL_TO_CARRY_CRC;
			}
			int content_length = length_of_pdu_header + data_field_length;
			// The CRC runs over the header and the whole data field, including the two CRC bytes,
			// and a correct PDU yields zero.
			int syndrome = CRC16.calculate(pdu.content, 0, content_length);
			if (syndrome != 0) {
				Logger.log_e("cfdp_engine: PDU rejected due to invalid CRC.\n");
				return EPduCheckResult.PDU_CRC_ERROR;
			}
		}
		//
		//
		////////////////////////////////////////////////
		//
		//		does this PDU have a valid filedirective code (or, for file data, room for its offset)?
		//
		/////////////////////////
		int pdu_type = to_u(pdu.content[0]) & 0x10;
		if (pdu_type == 0) {
			int dir_code = to_u(pdu.content[length_of_pdu_header]);
			// Only directive codes 0x04 through 0x0C inclusive are accepted.
			if (dir_code < 0x04 || dir_code > 0x0C) {
				Logger.log_e("cfdp_engine: PDU rejected due to unrecognized Directive Code (%02x).\n", dir_code);
				return EPduCheckResult.PDU_HAS_INVALID_FILE_DIRECTIVE_CODE;
			}
		} else if (m__data_field_length(pdu) < 4) {
			Logger.log_e("cfdp_engine: PDU rejected due to data-field-length (%d); too small for the file data offset.\n", data_field_length);
			return EPduCheckResult.PDU_FILE_DATA_TOO_SMALL_FOR_OFFSET;
		}
		//
		//	
		//
		//////////////////////////////////////////////////////////////////////
		//		Is the pdu's dest-id my-id?
		//		if not, reject.
		///////////////////////////
		ID my_id = DefaultManager.Core.get_my_id();
		ID pdu_id;
		// With the direction bit set, the local entity must match the ID at offset 4, the source
		// field. Otherwise it must match the destination field after the sequence number.
		if ((to_u(pdu.content[0]) & 8) != 0) {
			//DIR BIT IS SET -- MEANS PDU IS HEADED TOWARD SENDER.
			//so DEST-ID IS THE SENDER
			pdu_id = getID(entity_id_length, pdu.content, 4);
		} else {
			//DEST-ID IS NEEDED.
			int start_of_dest_id = 4 + entity_id_length + trans_id_length;
			pdu_id = getID(entity_id_length, pdu.content, start_of_dest_id);
		}
		if (!my_id.equals(pdu_id)) {
			Logger.log_e("cfdp_engine: PDU rejected due to invalid dest id (%s).\n", pdu_id);
			return EPduCheckResult.PDU_NOT_ADDRESSED_TO_LOCAL_ENTITY;
		}

		return EPduCheckResult.OK;
	}

	/**
	 * Logs at most the first 32 bytes as two-digit hex and says when the output was cut; PDUs
	 * under 5 bytes produce only a warning line.
	 */
	static void display_raw_pdu(PDU pdu) {
		int MAX_BYTES_DISPLAYED = 32;
		StringBuilder sb = new StringBuilder(196);

		if (pdu.getLength() < 5) {
			Logger.log_d("   Pdu (raw):  Length is less than 5! (too short)\n");
			return;
		}
		sb.append("   Pdu (raw):  ");
		int i, l;
		l = pdu.getLength();
		if (pdu.getLength() > MAX_BYTES_DISPLAYED) {
			l = MAX_BYTES_DISPLAYED;
			sb.append(String.format("(first %d bytes) ", MAX_BYTES_DISPLAYED));
		}
		for (i = 0; i < l; i++) {
			sb.append(String.format("%02x ", to_u(pdu.content[i])));
		}

		Logger.log_d("%s.\n", sb.toString());
	}

	//////////////////////////////////////////////////////////////////
	///												role validation
	//////////////////////////////////////////////////////////////////

	static boolean m__is_pdu_sane(_PDU_TYPE_ pdu_type, Role my_role) {
		boolean sane = false;
		if (pdu_type == _PDU_TYPE_._MD_) {
			if (my_role == Constants.R_1 ||
					my_role == Constants.R_2) {
				sane = true;
			} else {
				Logger.log_e("cfdp_engine: PDU rejected - Metadata can only come from Sender.\n");
			}
		} else if (pdu_type == _PDU_TYPE_._FD_) {
			if (my_role == Constants.R_1 ||
					my_role == Constants.R_2) {
				sane = true;
			} else {
				Logger.log_e("cfdp_engine: PDU rejected - Filedata can only come from Sender.\n");
			}
		} else if (pdu_type == _PDU_TYPE_._EOF_) {
			if (my_role == Constants.R_1 ||
					my_role == Constants.R_2) {
				sane = true;
			} else {
				Logger.log_e("cfdp_engine: PDU rejected - EOF can only come from Sender.\n");
			}
		} else if (pdu_type == _PDU_TYPE_._ACK_EOF_) {
			if (my_role == Constants.S_2) {
				sane = true;
			} else {
				Logger.log_e("cfdp_engine: PDU rejected - Ack-EOF can only come from Class 2 Receiver.\n");
			}
		} else if (pdu_type == _PDU_TYPE_._NAK_) {
			if (my_role == Constants.S_2) {
				sane = true;
			} else {
				Logger.log_e("cfdp_engine: PDU rejected - Nak can only come from Class 2 Receiver.\n");
			}
		} else if (pdu_type == _PDU_TYPE_._FIN_) {
			if (my_role == Constants.S_2) {
				sane = true;
			} else {
				Logger.log_e("cfdp_engine: PDU rejected - Fin can only come from Class 2 Receiver.\n");
			}
		} else if (pdu_type == _PDU_TYPE_._ACK_FIN_) {
			if (my_role == Constants.R_2) {
				sane = true;
			} else {
				Logger.log_e("cfdp_engine: PDU rejected - Ack-Fin can only come from Class 2 Sender.\n");
			}
		} else {
			Logger.log_e("cfdp_engine: PDU rejected - unrecognized pdu-type.\n");
		}
		return sane;
	}

	///////////////////////////////////////////////////////////////////////////////
	///																pdu-assembly.
	///////////////////////////////////////////////////////////////////////////////

	static PDU make_md_pdu(HDR hdr, MD md, List<String> pduLogEntry) {
		return md.makePDU(hdr, pduLogEntry);
	}

	static PDU make_fd_pdu(HDR hdr, FD fd, List<String> pduLogEntry) {
		return fd.makePDU(hdr, pduLogEntry);
	}

	static PDU make_eof_pdu(HDR hdr, EOF eof, List<String> pduLogEntry) {
		return eof.makePDU(hdr, pduLogEntry);
	}

	static PDU make_fin_pdu(HDR hdr, FIN fin, List<String> pduLogEntry) {
		return fin.makePDU(hdr, pduLogEntry);
	}

	static PDU make_ack_pdu(HDR hdr, ACK ack, List<String> pduLogEntry) {
		return ack.makePDU(hdr, pduLogEntry);
	}

	static PDU make_nak_pdu(HDR hdr, NAK nak, List<String> pduLogEntry) {
		return nak.makePDU(hdr, pduLogEntry);
	}

	/**
	 * Unlike the other NAK overload, this passes the SentGapsInfo through to NAK.makePDU.
	 */
	static PDU make_nak_pdu(HDR hdr, NAK nak, SentGapsInfo info, List<String> pduLogEntry) {
		// the gaps to report are taken from info.
		return nak.makePDU(hdr, info, pduLogEntry);
	}

	/**
	 * Returns _DONT_KNOW_ for any directive other than MD, EOF, NAK, FIN and ACK, and for an ACK
	 * of anything but EOF or FIN, so such PDUs fail m__is_pdu_sane.
	 */
	static _PDU_TYPE_ what_type(final PDU pdu) {
		_PDU_TYPE_ type = _PDU_TYPE_._DONT_KNOW_;

		if (pdu__type(pdu) == PDUType.FILE_DATA_PDU) {
			type = _PDU_TYPE_._FD_;
		} else {
			FileDirCode dir_code = pdu__file_dir_code(pdu);
			if (dir_code == FileDirCode.MD_PDU) {
				type = _PDU_TYPE_._MD_;
			} else if (dir_code == FileDirCode.EOF_PDU) {
				type = _PDU_TYPE_._EOF_;
			} else if (dir_code == FileDirCode.NAK_PDU) {
				type = _PDU_TYPE_._NAK_;
			} else if (dir_code == FileDirCode.FIN_PDU) {
				type = _PDU_TYPE_._FIN_;
			} else if (dir_code == FileDirCode.ACK_PDU) {
				// ACKs are told apart by the directive they acknowledge, which needs the ACK body
				// decoded; the throwaway PduLog keeps that decode out of the caller's log.
				final ACK ack_struct = ack_struct_from_ack_pdu(pdu, new PduLog(
						new ArrayList<String>(), true));
				if (ack_struct.directive_code == FileDirCode.EOF_PDU) {
					type = _PDU_TYPE_._ACK_EOF_;
				} else if (ack_struct.directive_code == FileDirCode.FIN_PDU) {
					type = _PDU_TYPE_._ACK_FIN_;
				} else {
					Logger.log_w("cfdp_engine: Ack is of neither EOF nor Finished.\n");
				}
			}
		}

		return type;
	}

	static PDUType pdu__type(PDU pdu) {
		PDUType type;
		if ((pdu.content[0] & 0x10) != 0) {
			type = PDUType.FILE_DATA_PDU;
		} else {
			type = PDUType.FILE_DIR_PDU;
		}
		return type;
	}

	/**
	 * The header is decoded first for every PDU, and then exactly one of fd, md, eof, fin, ack or
	 * nak is filled from the type bit or the directive code. For an unrecognized directive code
	 * only hdr and dir_code are set, and the other fields keep their prior values.
	 */
	static void pdu__convert_pdu_to_struct(PDU pdu, PDU_AS_STRUCT p_a_s, PduLog pduLog) {
		p_a_s.hdr = pdu__hdr_struct_from_pdu(pdu, pduLog);
		if (pdu__type(pdu) == PDUType.FILE_DATA_PDU) {
			p_a_s.is_this_a_file_data_pdu = true;
			p_a_s.fd = new FD();
			pdu__fd_struct_from_fd_pdu(pdu, p_a_s.fd, pduLog);
		} else {
			p_a_s.is_this_a_file_data_pdu = false;
			p_a_s.dir_code = pdu__file_dir_code(pdu);
			if (p_a_s.dir_code == FileDirCode.MD_PDU) {
				p_a_s.md = pdu__md_struct_from_md_pdu(pdu, pduLog);
			} else if (p_a_s.dir_code == FileDirCode.EOF_PDU) {
				p_a_s.eof = pdu__eof_struct_from_eof_pdu(pdu, pduLog);
			} else if (p_a_s.dir_code == FileDirCode.FIN_PDU) {
				p_a_s.fin = pdu__fin_struct_from_fin_pdu(pdu, pduLog);
			} else if (p_a_s.dir_code == FileDirCode.ACK_PDU) {
				p_a_s.ack = ack_struct_from_ack_pdu(pdu, pduLog);
			} else if (p_a_s.dir_code == FileDirCode.NAK_PDU) {
				// The NAK's role flag is derived from the header direction: toward the receiver
				// marks I_AM_A_RECEIVER, otherwise I_AM_A_SENDER.
				if (p_a_s.hdr.direction == PDUDirection.TOWARD_RECEIVER) {
					p_a_s.nak = new NAK(SenderOrReceiver.I_AM_A_RECEIVER);
				} else {
					p_a_s.nak = new NAK(SenderOrReceiver.I_AM_A_SENDER);
				}
				pdu__nak_struct_from_nak_pdu(pdu, p_a_s.nak, pduLog);
			} else {
				Logger.log_e("cfdp_engine: Unrecognized File-Dir in incoming pdu\n");
			}
		}
	}

	/**
	 * The 4-byte big-endian offset starts right at the data field, with no directive byte before
	 * it, and the payload follows it. For example a 104-byte data field with CRC gives 102 - 4 =
	 * 98 payload bytes.
	 */
	static void pdu__fd_struct_from_fd_pdu(PDU pdu, FD fd, PduLog pduLog) {
		int offset;

		PDU_LAYOUT pdu_layout = m__pdu_layout(pdu);
		int index = pdu_layout.length_of_header;

		offset = m__extract_4_byte_int(pdu.content, index);
		index += 4;

		fd.offset = offset;
		pduLog.getLogEntries().add("offset=" + Integer.toUnsignedString(offset));
		pduLog.setFileDataPdu(true);
		pduLog.setOffset(offset);

		////////////////////////////
		//	payload length is the data field length (CRC already excluded)
		//	minus the 4-byte offset.
		///////////////////////////

		fd.buffer_length = m__data_field_length(pdu) - 4;		// minus the four-byte offset.
		pduLog.setLength(fd.buffer_length);

		////////////////////////////////
		// check against this entity's maximum file chunk length;
		// if it is exceeded, warn and truncate the payload.
		////////////////////////////////
		if (fd.buffer_length > DefaultManager.Core.mibMaxFileChunkLength()) {
			Logger.log_w("cfdp_engine: Incoming Filedata truncated (%d / %d).\n", DefaultManager.Core.mibMaxFileChunkLength(), fd.buffer_length);
			fd.buffer_length = DefaultManager.Core.mibMaxFileChunkLength();
		}

		fd.buffer = extract_buffer(pdu.content, index, fd.buffer_length);
	}

	/**
	 * Returns a new array of length bytes starting at start, so the FD buffer does not share
	 * storage with the PDU.
	 */
	static byte[] extract_buffer(final byte[] array, int start, int length) {
		return Arrays.copyOfRange(array, start, start + length);
	}

	/**
	 * Layout after the directive byte: condition code and spare nibbles in one byte, then a 4-byte
	 * checksum and a 4-byte file size, both big-endian; with a 12-byte header they sit at 13,
	 * 14..17 and 18..21.
	 */
	static EOF pdu__eof_struct_from_eof_pdu(PDU pdu, PduLog pduLog) {
		EOF eof = new EOF();

		PDU_LAYOUT pdu_layout = m__pdu_layout(pdu);
		int index = pdu_layout.length_of_header;

		// skip "file directive code"
		index++;
		pduLog.getLogEntries().add("fileDirective=EOF");
		pduLog.setPduType(1);

		// get and split the conditionCode and spare fields
		eof.condition_code = ConditionCode.valueOf(UPPER_NIBBLE(pdu.content[index]));
		eof.spare = LOWER_NIBBLE(pdu.content[index]);
		index++;
		pduLog.getLogEntries().add("conditionCode=" + eof.condition_code.ordinal());

		int checksum = m__extract_4_byte_int(pdu.content, index);
		index += 4;
		eof.file_checksum = checksum;
		pduLog.getLogEntries().add("fileChecksum=" + String.format("0x%08x", eof.file_checksum));

		int fileSize = m__extract_4_byte_int(pdu.content, index);
		index += 4;
		eof.fileSize = fileSize;
		pduLog.getLogEntries().add("fileSize=" + Integer.toUnsignedString(eof.fileSize));

		////////////////////////////
		//	any trailing TLVs are ignored.
		/////////////////////////

		return eof;
	}

	/**
	 * Reads the status byte after the directive code, then walks the rest of the PDU as TLVs and
	 * keeps only filestore responses.
	 */
	static FIN pdu__fin_struct_from_fin_pdu(PDU pdu, PduLog pduLog) {
		FIN fin = new FIN();

		PDU_LAYOUT pdu_layout = m__pdu_layout(pdu);
		int index = pdu_layout.length_of_header;

		// skip "file directive code"
		index++;
		pduLog.getLogEntries().add("fileDirective=Finished");

		// get and split the conditionCode and spare fields
		fin.condition_code = ConditionCode.valueOf(UPPER_NIBBLE(pdu.content[index]));
		pduLog.getLogEntries().add("conditionCode=" + fin.condition_code.ordinal());
		// 0x8 for end-system-status
		fin.end_system_status = (pdu.content[index] & 0x8) >> 3;
		pduLog.getLogEntries().add("endSystemStatus=" + fin.end_system_status);
		// 0x4 for delivery code
		fin.delivery_code = DeliveryCode.valueOf((pdu.content[index] & 0x4) >> 2);
		pduLog.getLogEntries().add("deliveryCode=" + fin.delivery_code.ordinal());
		// 0x3 for file-status
		fin.file_status = FileStatus.valueOf(pdu.content[index] & 0x3);
		pduLog.getLogEntries().add("fileStatus=" + fin.file_status.ordinal());
		index++;

		////////////////////////////
		//	decode trailing TLVs; only filestore responses are kept.
		////////////////////////////
		Decoder decoder = pdu.getDecoder(index);
		TLVResolver resolver = new TLVResolver(DefaultManager.context);
		// Fewer than three remaining bytes cannot form a TLV, so they end the loop and are
		// reported as unused below. A TLV that cannot be extracted stops decoding, while one that
		// cannot be resolved is only logged and skipped.
		while (decoder.available() >= 3) {
			final TLV tlv = decoder.getTLV();
			if (tlv == null) {
				Logger.log_e("cfdp_engine: error extracting TLV from FIN buffer.\n");
				break;
			}
			final TLVResolver.Answer answer = resolver.resolve(tlv);
			if (answer.ok()) {
				if (answer.filestore_response != null) {
					fin.addResponse(answer.filestore_response);

					// add to the pdu log
					pduLog.getLogEntries().add("filestoreResponse=" + answer.filestore_response);
				} else {
					Logger.log_e("cfdp_engine: ignoring FIN TLV: %s.", tlv);
				}
			} else {
				Logger.log_e("cfdp_engine: unable to resolve TLV: %s.\n", tlv);
			}
		}
		if (decoder.available() > 0) {
			Logger.log_w("cfdp_engine: FIN has %d unused bytes at end.\n", decoder.available());
		}


		return fin;
	}

	/**
	 * Fills direction, mode, CRC flag, type, transaction and destination from the fixed header,
	 * and logs version and data field length without storing them.
	 */
	static HDR pdu__hdr_struct_from_pdu(PDU pdu, PduLog pduLog) {
		HDR hdr = new HDR();

		int idx = 0;
		// CFDP protocol version
		pduLog.getLogEntries().add("version=" + ((pdu.content[idx] & 0xe0) >>> 5));

		hdr.pdu_type = pdu__type(pdu);
		if (hdr.pdu_type == PDUType.FILE_DATA_PDU) {
			pduLog.getLogEntries().add("pduType=FileData");
			// The PduLog type code 2 marks file data; the directive decoders set 0 for Metadata
			// and 1 for EOF.
			pduLog.setPduType(2);
		} else {
			pduLog.getLogEntries().add("pduType=FileDirective");
		}
		if ((pdu.content[idx] & 0x8) != 0) {
			hdr.direction = PDUDirection.TOWARD_SENDER;
			pduLog.getLogEntries().add("direction=TowardSender");
		} else {
			hdr.direction = PDUDirection.TOWARD_RECEIVER;
			pduLog.getLogEntries().add("direction=TowardReceiver");
		}
		hdr.mode = m__mode(pdu);
		pduLog.getLogEntries().add("mode=" + (hdr.mode == PDUMode.ACK_MODE ? "Ack" : "Unack"));
		hdr.applyCRC = ((pdu.content[idx] & 2) != 0);
		pduLog.getLogEntries().add("crcPresent=" + hdr.applyCRC);

		// data length (2 bytes)
		pduLog.getLogEntries().add("dataFieldLen=" + (((pdu.content[1] & 0xff) << 8) + (pdu.content[2] & 0xff)));

		hdr.transID = m__transaction(pdu);
		hdr.dest_id = m__dest_id(pdu);
		return hdr;
	}

	////////////////////////////////////////////////////////////////
	// 	NAK struct from NAK pdu.
	//		A first segment of (0, 0) after the scope means the metadata
	//		is missing; nak.is_metadata_missing is set in that case.
	//	 
	//		All segments are collected into the linked list starting at nak.head;
	//		the last node's "next" is always null.
	////////////////////////////////////////////////////////////////
	static void pdu__nak_struct_from_nak_pdu(PDU pdu, NAK nak, PduLog pduLog) {
		int start_of_scope;
		int end_of_scope;
		int begin;              // gap, if there is one, begin
		int end;                // gap end.


		PDU_LAYOUT pdu_layout = m__pdu_layout(pdu);
		int index = pdu_layout.length_of_header;

		// skip "file directive code"
		index++;
		pduLog.getLogEntries().add("fileDirective=NAK");

		/////////////
		//	start and end fields
		/////////////
		start_of_scope = m__extract_4_byte_int(pdu.content, index);
		index += 4;
		nak.start_of_scope = start_of_scope;
		pduLog.getLogEntries().add("startOfScope=" + nak.start_of_scope);

		end_of_scope = m__extract_4_byte_int(pdu.content, index);
		index += 4;
		nak.end_of_scope = end_of_scope;
		pduLog.getLogEntries().add("endOfScope=" + nak.end_of_scope);

		/////////////////////////////////////////////////////////////////////////
		//	if the first segment is (0, 0), the metadata is missing;
		//	otherwise rewind so that segment is read as the first gap.
		////////////////////////////////////////////////////////////////////////
		if (index + 8 <= pdu.content.length) {
			//there IS enough blob at end for a gap. verify metadata is not missing.
			begin = m__extract_4_byte_int(pdu.content, index);
			index += 4;
			end = m__extract_4_byte_int(pdu.content, index);
			index += 4;
			if (begin == 0 && end == 0) {
				nak.is_metadata_missing = true;
				pduLog.getLogEntries().add("segment=0-0");
			} else {
				nak.is_metadata_missing = false;
				// Rewinding means a non-zero first segment is read again by the loop below as the
				// first gap, while a (0, 0) marker is consumed and never becomes a list node.
				index -= 8;
			}
		}

		nak.head = null;
		MyGap end_of_list = null;
		// Each pass appends one gap at the tail, so the list keeps the order of the PDU and
		// end_of_list always points at the last node.
		while (index + 8 <= pdu.getLength()) {
			MyGap gap = new MyGap();
			gap.begin = m__extract_4_byte_int(pdu.content, index);
			index += 4;
			gap.end = m__extract_4_byte_int(pdu.content, index);
			index += 4;
			pduLog.getLogEntries().add("segment=" + Integer.toUnsignedString(gap.begin) + "-" + Integer.toUnsignedString(gap.end));

			if (nak.head == null) {
				nak.head = gap;
			} else if (end_of_list != null) {
				end_of_list.next = gap;
			}
			end_of_list = gap;
			gap.next = null;
		}
	}



	/**
	 * Reads the byte right after the header as the directive code; values above 0x0F map to
	 * CFDP_FILE_DIR_RESERVED and lower values go to FileDirCode.valueOf.
	 */
	static FileDirCode pdu__file_dir_code(PDU pdu) {
		PDU_LAYOUT layout = m__pdu_layout(pdu);
		int start_of_pdu_data_field = layout.length_of_header;
		int i = to_u(pdu.content[start_of_pdu_data_field]);

		FileDirCode file_dir_code;
		if (i < 0 || i > 0xf) {
			file_dir_code = FileDirCode.CFDP_FILE_DIR_RESERVED;
		} else {
			file_dir_code = FileDirCode.valueOf(i);
		}
		return file_dir_code;
	}

	static MD pdu__md_struct_from_md_pdu(PDU pdu, PduLog pduLog) {
		MD md = new MD();
		int safe_string_length;  // length of the string clamped by preference max_filename_length.

		int allowedNameLength = DefaultManager.Core.mibMaxFilenameLength();

		final PDU_LAYOUT pdu_layout = m__pdu_layout(pdu);
		int index = pdu_layout.length_of_header;
		// Name lengths are bounded by this end, which excludes any CRC bytes and never passes the
		// array, so a lying length byte cannot read past the PDU.
		final int end_of_data_field = Math.min(pdu.content.length,
				pdu_layout.length_of_header + m__data_field_length(pdu));

		// skip "file directive code"
		index++;
		pduLog.getLogEntries().add("fileDirective=Metadata");
		pduLog.setPduType(0);

		// Only the top bit of this byte is used, as the segmentation control flag; the file size
		// follows in the next four bytes.
		md.segmentation_control = (pdu.content[index] & 0x80) != 0;
		index++;   // 1 more.
		pduLog.getLogEntries().add("segmentationControl=" + (md.segmentation_control ? "RecordBoundariesNotRespected" : "RecordBoundariesRespected"));

		int fileSize = m__extract_4_byte_int(pdu.content, index);
		index += 4;
		md.fileSize = fileSize;
		pduLog.getLogEntries().add("fileSize=" + Integer.toUnsignedString(fileSize));

		int length = 0;
		// Each file name is a one-byte length followed by that many bytes; when no byte is left,
		// the length is 0 and the name is empty.
		if (index < end_of_data_field) {
			length = to_u(pdu.content[index]);
			index++;
		}
		if (length > end_of_data_field - index) {
			Logger.log_w("cfdp_engine: Incoming Metadata PDU source-file-name length exceeds data field; truncated.\n");
			length = Math.max(0, end_of_data_field - index);
		}
		// A positive filename limit shortens only the stored string, while index still advances by
		// the full length so the next field starts in the right place. For example a 40-byte name
		// with a limit of 32 keeps 32 bytes and skips 40.
		if (allowedNameLength > 0 && length > allowedNameLength) {
			Logger.log_w("cfdp_engine: Incoming Metadata PDU exceeds storage capacity; truncated source-file-name.\n");
			safe_string_length = allowedNameLength;
		} else {
			safe_string_length = length;
		}
		md.source_file_name = getString(pdu.content, index, safe_string_length);
		index += length;
		pduLog.getLogEntries().add("sourceFileName=" + md.source_file_name);

		length = 0;
		if (index < end_of_data_field) {
			length = to_u(pdu.content[index]);
			index++;
		}
		if (length > end_of_data_field - index) {
			Logger.log_w("cfdp_engine: Incoming Metadata PDU dest-file-name length exceeds data field; truncated.\n");
			length = Math.max(0, end_of_data_field - index);
		}
		if (allowedNameLength > 0 && length > allowedNameLength) {
			Logger.log_w("cfdp_engine: Incoming Metadata PDU exceeds storage capacity; truncated dest-file-name.\n");
			safe_string_length = allowedNameLength;
		} else {
			safe_string_length = length;
		}
		md.dest_file_name = getString(pdu.content, index, safe_string_length);
		index += length;
		pduLog.getLogEntries().add("destinationFileName=" + md.dest_file_name);

		// A non-empty destination name, after clamping to the data field, is what marks the MD as
		// a file transfer.
		if (length > 0) {
			md.file_transfer = true;
		} else {
			md.file_transfer = false;
		}

		Decoder decoder = pdu.getDecoder(index);
		TLVResolver resolver = new TLVResolver(DefaultManager.context);
		// Each resolved TLV is applied to md through answer.apply, and a TLV that cannot be
		// extracted stops the loop.
		while (decoder.available() >= 3) {
			final TLV tlv = decoder.getTLV();
			if (tlv == null) {
				Logger.log_e("Error extracting TLV from MD buffer; ignoring %d bytes.\n", decoder.available());
				break;
			}
			final TLVResolver.Answer answer = resolver.resolve(tlv);
			if (answer.ok()) {
				answer.apply(md);
				pduLog.getLogEntries().add("TLV=" + answer);
			} else {
				Logger.log_e("Unable to resolve TLV.\n");
			}
		}
		if (decoder.available() > 0) {
			Logger.log_w("MD has %d unused bytes at end.\n", decoder.available());
		}

		// The list is wrapped only after all TLVs have been applied, because any later add on the
		// wrapped list throws UnsupportedOperationException.
		md.messages_to_user = Collections.unmodifiableList(md.messages_to_user);
		for (MessageToUser m : md.messages_to_user) {
			pduLog.getLogEntries().add("MTU=" + m);
		}

		return md;
	}

	/**
	 * Maps the header to the role that the receiving entity plays: PDUs toward the receiver give
	 * R_1 or R_2, and PDUs toward the sender give S_1 or S_2, chosen by unacknowledged versus
	 * acknowledged mode. Any other direction value yields ROLE_UNDEFINED.
	 */
	static Role receiver_role_from_pdu_hdr(final HDR hdr) {
		Role role;
		if (hdr.direction == PDUDirection.TOWARD_RECEIVER) {
			if (hdr.mode == PDUMode.UNACK_MODE) {
				role = Constants.R_1;
			} else {
				role = Constants.R_2;
			}
		} else if (hdr.direction == PDUDirection.TOWARD_SENDER) {
			if (hdr.mode == PDUMode.UNACK_MODE) {
				role = Constants.S_1;
			} else {
				role = Constants.S_2;
			}
		} else {
			assert ("BUG".equals("DETECTED"));
			role = Role.ROLE_UNDEFINED;
		}
		return role;
	}

	// Upper nibble of a byte value, as an integer.
	private static int UPPER_NIBBLE(int x) {
		// A negative byte is sign-extended when promoted, but the mask keeps only bits 7..4; for
		// example 0xA3 gives 0x0A.
		return (x & 0b11110000) >> 4;
	}

	// Lower nibble of a byte value, as an integer.
	private static int LOWER_NIBBLE(int x) {
		return x & 0b00001111;
	}

	/**
	 * The byte after the directive code holds the acknowledged directive code in the upper nibble
	 * and a subtype in the lower nibble. The next byte holds the condition code in bits 7..4,
	 * spare bits 3..2 and the status code in bits 1..0.
	 */
	static ACK ack_struct_from_ack_pdu(PDU pdu, PduLog pduLog) {
		ACK ack = new ACK();

		PDU_LAYOUT pdu_layout = m__pdu_layout(pdu);
		int index = pdu_layout.length_of_header;

		// skip "file directive code"
		index++;
		pduLog.getLogEntries().add("fileDirective=ACK");

		// get and split the directiveCode and directiveSubtypeCode fields
		ack.directive_code = FileDirCode.valueOf(UPPER_NIBBLE(pdu.content[index]));
		ack.directive_subtype_code = LOWER_NIBBLE(pdu.content[index]);
		index++;
		pduLog.getLogEntries().add("directiveCode=" + ack.directive_code.ordinal());
		pduLog.getLogEntries().add("directiveSubtypeCode=" + ack.directive_subtype_code);

		// get and split the conditionCode, spare, and statusCode fields
		ack.condition_code = ConditionCode.valueOf(UPPER_NIBBLE(pdu.content[index]));
		// 0xc for spare bits
		ack.spare = (pdu.content[index] & 0xc) >> 2;
		// 0x3 for statusCode
		ack.status_code = StatusCode.valueOf(pdu.content[index] & 0x3);
		pduLog.getLogEntries().add("conditionCode=" + ack.condition_code.ordinal());
		pduLog.getLogEntries().add("statusCode=" + ack.status_code.ordinal());

		return ack;
	}

}
