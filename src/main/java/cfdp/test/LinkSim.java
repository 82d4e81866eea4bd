package cfdp.test;

import cfdp.client.Logger;
import cfdp.engine.Data;
import java.util.concurrent.TimeUnit;

/**
 * LinkSim takes raw PDUs and either passes them on, drops them, duplicates
 * them, or re-orders them depending on the directives sent to it by the
 * test controller.
 */
public class LinkSim {

	// In duplication mode, a PDU is duplicated when the random percentage
	// exceeds this value.
	static final int LINK_SIM_DUPLICATE_PERCENTAGE = 95;

	// In reorder mode, a PDU is held back when the random percentage
	// exceeds this value.
	static final int LINK_SIM_REORDER_PERCENTAGE = 95;

	// The modes are the dropping, duplicating, reordering, etc. strategies.
	enum Mode {
		NORMAL, // drop pdus randomly based on success rate
		DUPLICATE, // duplicate some of the PDUs
		REORDER, // reorder some of the PDUs
		DROP_ONE_MD, // drop the first MD pdu encountered
		DROP_ONE_EOF, // drop the first EOF pdu encountered
		DROP_ONE_FIN, // drop the first FIN pdu encountered
		DROP_ONE_ACK_EOF, // drop the first ACK_EOF pdu encountered
		DROP_ONE_ACK_FIN, // drop the first ACK_FIN pdu encountered
		DROP_ALL_BUT_MD, // drop all PDUs but let through the metadata.
		DROP_ALL_BUT_EOF, // drop all PDUs but let through the EOFs.
		DROP_ALL_ACK_AND_FIN, // drop all ACK and FIN PDUs.
		DROP_ALL_NAK, // drop all Nak PDUs
		DROP_ALL_FIN, // drop all Fin PDUs
		DROP_ALL // drop all PDUs
	}

	// Corruption to apply to outgoing EOF-no-error PDUs.
	enum Corrupt {
		CORRUPT_NONE,
		CORRUPT_EOF_CHECKSUM,
		CORRUPT_EOF_FILE_SIZE
	}

	// Which kind of PDU do we have?
	enum PDU_TYPE {
		_DONT_KNOW_,
		_MD_,
		_FD_,
		_EOF_,
		_ACK_EOF_,
		_NAK_,
		_FIN_,
		_ACK_FIN_
	};

	// The corruption to apply. Choose among none, corrupt-checksum,
	// or corrupt-file-size.
	Corrupt m_corrupt = Corrupt.CORRUPT_NONE;

	// Delay applied after taking each PDU in getPDU.
	int m_delay_between_pdus = 0;

	// Whether slot one holds a PDU ready for taking.
	boolean m_is_slot_one_occupied = false;

	// Whether slot two holds a PDU; the two slots act as a simple queue.
	boolean m_is_slot_two_occupied = false;

	// What LinkSim mode we running in right now?
	Mode m_mode = Mode.NORMAL;

	// I use this to turn on or off messages for random drops, duplication,
	// reordering and dropped file-data PDUs.
	boolean m_output_messages_general = false;

	// I use this to turn on or off message output for dropped directive PDUs.
	boolean m_output_messages_for_dirs = true;

	// This is the PDU in slot 1, if it's ready for taking.
	Data m_slot_one;

	// this is a second place to store an incoming pdu
	Data m_slot_two;

	// 0-100, with 100 representing "100 percent chance of delivering."
	int m_success_rate = 100;

	/**
	 * Returns the upper four bits of a byte.
	 */
	private byte upperNibble(byte input) {

		byte output;
		int temp;

		// treat the byte as unsigned.
		if (input > 0) {
			temp = (int) input;
		} else {
			temp = ((int) input) & 0xff;
		}

		temp %= 256;

		temp &= 0x000000f0;
		temp >>= 4; // no need to sign-extend this...
		output = (byte) temp;
		return output;
	}

	/**
	 * Corrupts the checksum or the file size of an EOF-no-error PDU;
	 * any other PDU is left alone.
	 */
	private void corruptPDU(Data pdu) {

		int header_length;
		int entity_id_length;
		int trans_seq_num_length;

		byte[] content;

		content = pdu.get();

		// The low three bits of header byte 3 hold the sequence-number length minus one and bits
		// 4-6 the entity-ID length minus one; the entity ID appears twice (source and
		// destination). Example: byte 3 = 0x21 gives IDs of 3 bytes, a sequence number of 2 bytes,
		// and a header of 4+3+2+3 = 12 bytes.
		entity_id_length = ((content[3] & 0x70) >> 4) + 1;
		trans_seq_num_length = (content[3] & 0x07) + 1;
		header_length = 4 + entity_id_length + trans_seq_num_length + entity_id_length;

		// The directive code sits at index header_length, so a PDU no longer than the header has
		// nothing to inspect.
		if (content.length <= header_length) {
			Logger.log_i("Link_sim:  Will not corrupt an invalid pdu.\n");
			return;
		}

		if (content[header_length] == 0x04) {
			Logger.log_i("^^^ EOF pdu.  !!!!!! \n");
		} else {
			return;
		}

		// The highest offset written below is header_length + 9, the last byte of the four-byte
		// file size, so the PDU must hold at least header_length + 10 bytes; shorter ones are left
		// alone.
		if (content.length < header_length + 10) {
			Logger.log_i("Link_sim:  Will not corrupt an invalid EOF pdu.\n");
			return;
		}

		// The upper nibble of the byte after the directive code is the condition code; only zero
		// (no error) is corrupted.
		if ((content[header_length + 1] & 0xf0) == 0) {
			Logger.log_i("^^^ EOF-no-error pdu. !!!!!! \n");
		} else {
			return;
		}

		if (m_corrupt == Corrupt.CORRUPT_EOF_CHECKSUM) {
			Logger.log_i("^^^ will corrupt the checksum... !!!!!!!\n");
		} else if (m_corrupt == Corrupt.CORRUPT_EOF_FILE_SIZE) {
			// corrupt the file size below.
		} else {
			Logger.log_i("Link_sim:  Heads-up: no corruption enabled.\n");
			return;
		}

		if (m_corrupt == Corrupt.CORRUPT_EOF_CHECKSUM) {

			// Flipping between 0xFF and 0x00 guarantees the checksum byte changes whatever its
			// value.
			if ((content[header_length + 2] & 0xff) == 0xff) {
				Logger.log_i("Link_sim:  Corrupting checksum in EOF-no-error: %2x -> 00.\n",
						content[header_length + 2]);
				content[header_length + 2] = (byte) 0x00;
			} else {
				Logger.log_i("Link_sim:  Corrupting checksum in EOF-no-error: %2x -> FF.\n",
						content[header_length + 2]);
				content[header_length + 2] = (byte) 0xff;
			}

		} else {

			// The file size occupies header_length + 6 to + 9, most significant byte first.
			// Zeroing the lowest non-zero byte always changes the value; for example 0x00001234
			// becomes 0x00001200.
			if (content[header_length + 9] != 0) {
				Logger.log_i("Link_sim:  Corrupting file-size in EOF: 0x%2x%2x%2x%2x -> 0x%2x%2x%2x00.\n",
						content[header_length + 6],
						content[header_length + 7],
						content[header_length + 8],
						content[header_length + 9],
						content[header_length + 6],
						content[header_length + 7],
						content[header_length + 8]);
				content[header_length + 9] = 0;
			} else if (content[header_length + 8] != 0) {
				Logger.log_i("Link_sim:  Corrupting file-size in EOF: 0x%2x%2x%2x%2x -> 0x%2x%2x00%2x.\n",
						content[header_length + 6],
						content[header_length + 7],
						content[header_length + 8],
						content[header_length + 9],
						content[header_length + 6],
						content[header_length + 7],
						content[header_length + 9]);
				content[header_length + 8] = 0;
			} else if (content[header_length + 7] != 0) {
				Logger.log_i("Link_sim:  Corrupting file-size in EOF: 0x%2x%2x%2x%2x -> 0x%2x00%2x%2x.\n",
						content[header_length + 6],
						content[header_length + 7],
						content[header_length + 8],
						content[header_length + 9],
						content[header_length + 6],
						content[header_length + 8],
						content[header_length + 9]);
				content[header_length + 7] = 0;
			} else if (content[header_length + 6] != 0) {
				Logger.log_i("Link_sim:  Corrupting file-size in EOF: 0x%2x%2x%2x%2x -> 0x00%2x%2x%2x.\n",
						content[header_length + 6],
						content[header_length + 7],
						content[header_length + 8],
						content[header_length + 9],
						content[header_length + 7],
						content[header_length + 8],
						content[header_length + 9]);
				content[header_length + 6] = 0;
			} else {
				// A size already zero cannot be changed by zeroing a byte, so the PDU passes
				// through unaltered.
				Logger.log_i("Link-sim:  Will not corrupt file-size of 0.\n");
			}
		}
	}

	/**
	 * Determine a PDU's type. To accomplish this, you have to check whether
	 * we have file data, and if not, then determine the header length and
	 * read the directive code.
	 */
	private PDU_TYPE pduType(Data pdu) {

		PDU_TYPE type = PDU_TYPE._DONT_KNOW_;

		int length_of_header;
		int length_of_id;
		int length_of_trans_num;

		// if "file-data flag" in the first byte is non-zero, just quit out.
		int value = (int) pdu.content[0];
		// Mask 0x10 tests bit 4 of the first header byte, the PDU-type flag; file-data PDUs carry
		// no directive code, so they are classified before the header is parsed.
		value &= 0x010;
		if (value > 0) {
			return PDU_TYPE._FD_;
		}

		length_of_id = ((pdu.content[3] & 0x70) >> 4) + 1;
		length_of_trans_num = (pdu.content[3] & 0x07) + 1;
		length_of_header = 4 + length_of_id + length_of_trans_num + length_of_id;

		// The directive code and the byte after it are both read below, so the PDU must exceed the
		// header by at least two bytes; anything shorter ends the whole program with status 1.
		if (pdu.length <= length_of_header + 1) {
			Logger.log_i("<WARNING> (%s) Invalid PDU; length %d, hdr-len %d.\n",
					"LinkSim.java",
					pdu.length,
					length_of_header);
			System.exit(1);
			return type;
		}

		byte dir_code = pdu.content[length_of_header];
		if (dir_code == 4) {
			type = PDU_TYPE._EOF_;
		} else if (dir_code == 5) {
			type = PDU_TYPE._FIN_;
		} else if (dir_code == 6) {
			// For an ACK, the upper nibble of the next byte names the directive being
			// acknowledged: 4 for EOF, 5 for Fin.
			if (upperNibble(pdu.content[length_of_header + 1]) == 4) {
				type = PDU_TYPE._ACK_EOF_;
			} else if (upperNibble(pdu.content[length_of_header + 1]) == 5) {
				type = PDU_TYPE._ACK_FIN_;
			} else {
				// An ACK for anything else stays _DONT_KNOW_, which no drop mode matches, so it is
				// passed on.
				Logger.log_i("<WARNING> Ack is for neither EOF nor Fin (%s)\n", "LinkSim.java");
			}
		} else if (dir_code == 7) {
			type = PDU_TYPE._MD_;
		} else if (dir_code == 8) {
			type = PDU_TYPE._NAK_;
		} else {
			Logger.log_i("<WARNING> PDU not recognized in %s.\n", "LinkSim.java");
		}

		return type;
	}

	/**
	 * Used to decide whether we will simulate packet loss at all. Takes no parameters and
	 * returns a random choice from 0-99.
	 */
	private int randomPercentage() {

		int answer;
		double randomDouble = Math.random();
		randomDouble *= 100.0;
		answer = (int) randomDouble;
		// Math.random() is below 1.0, so the result is always 0-99 and this branch never runs.
		if (answer > 100) {
			Logger.log_i("<FATAL> random number greater than 100!\n");
			System.exit(0);
		}
		return answer;
	}

	/**
	 * Puts a PDU into slot one, ready for taking.
	 */
	private void storePduInSlotOne(Data pdu) {
		m_slot_one = pdu;
		m_is_slot_one_occupied = true;
	}

	/**
	 * Puts a PDU into slot two, to be delivered after the one in slot one.
	 */
	private void storePduInSlotTwo(Data pdu) {
		m_slot_two = pdu;
		m_is_slot_two_occupied = true;
	}

	/**
	 * Applies a directive from the test controller.
	 * 
	 * It sets the mode, the delay between PDUs, the corruption to apply, or
	 * our success rate. The success rate takes a value between 0 and 100,
	 * inclusive.
	 */
	void directive(String dir) {

		// Directives are case-insensitive; the upper-cased text is also what the numeric parsers
		// below see.
		dir = dir.toUpperCase();

		if (dir.equals("NORMAL")) {
			m_mode = Mode.NORMAL;
			Logger.log_i("LinkSim: Set to Normal Mode.\n");
		} else if (dir.equals("DUPLICATE")) {
			m_mode = Mode.DUPLICATE;
			Logger.log_i("LinkSim: Set to Duplicate Mode.\n");
		} else if (dir.equals("REORDER")) {
			m_mode = Mode.REORDER;
			Logger.log_i("LinkSim: Set to Reorder Mode.\n");
		} else if (dir.equals("DROP_ONE_MD")) {
			m_mode = Mode.DROP_ONE_MD;
			Logger.log_i("LinkSim: Set to Drop_One_Md Mode.\n");
		} else if (dir.equals("DROP_ONE_EOF")) {
			m_mode = Mode.DROP_ONE_EOF;
			Logger.log_i("LinkSim: Set to Drop_One_Eof Mode.\n");
		} else if (dir.equals("DROP_ONE_FIN")) {
			m_mode = Mode.DROP_ONE_FIN;
			Logger.log_i("LinkSim: Set to Drop_One_Fin Mode.\n");
		} else if (dir.equals("DROP_ONE_ACK_EOF")) {
			m_mode = Mode.DROP_ONE_ACK_EOF;
			Logger.log_i("LinkSim: Set to Drop_One_Ack_Eof Mode.\n");
		} else if (dir.equals("DROP_ONE_ACK_FIN")) {
			m_mode = Mode.DROP_ONE_ACK_FIN;
			Logger.log_i("LinkSim: Set to Drop_One_Ack_Fin Mode.\n");
		} else if (dir.equals("DROP_ALL_BUT_EOF")) {
			m_mode = Mode.DROP_ALL_BUT_EOF;
			Logger.log_i("LinkSim: Set to Drop_All_But_Eof Mode.\n");
		} else if (dir.equals("DROP_ALL_BUT_MD")) {
			m_mode = Mode.DROP_ALL_BUT_MD;
			Logger.log_i("LinkSim: Set to Drop_All_But_Md Mode.\n");
		} else if (dir.equals("DROP_ALL_ACK_AND_FIN")) {
			m_mode = Mode.DROP_ALL_ACK_AND_FIN;
			Logger.log_i("LinkSim: Set to Drop_All_Ack_And_Fin Mode.\n");
		} else if (dir.equals("DROP_ALL_NAK")) {
			m_mode = Mode.DROP_ALL_NAK;
			Logger.log_i("LinkSim: Set to Drop_All_Nak Mode.\n");
		} else if (dir.equals("DROP_ALL_FIN")) {
			m_mode = Mode.DROP_ALL_FIN;
			Logger.log_i("LinkSim: Set to Drop_All_Fin Mode.\n");
		} else if (dir.equals("DROP_ALL")) {
			m_mode = Mode.DROP_ALL;
			Logger.log_i("LinkSim: Set to Drop_All Mode.\n");
		} else if (dir.startsWith("DELAY_BETWEEN_PDUS=")) {
			// 19 is the length of "DELAY_BETWEEN_PDUS=". A non-numeric value throws
			// NumberFormatException out of this method.
			m_delay_between_pdus = Integer
					.parseInt(dir.substring(19));
			Logger.log_i("LinkSim: Delay between PDUs set to " + m_delay_between_pdus + " microseconds.\n");
		} else if (dir.startsWith("SUCCESS_RATE=")) {
			// 13 is the length of "SUCCESS_RATE=". The value is not range-checked: 100 or more
			// keeps every PDU, and a negative value drops every PDU.
			m_success_rate = Integer.parseInt(dir.substring(13));
			Logger.log_i("LinkSim: Success rate set to " + m_success_rate + " percent\n");
		} else if (dir.equals("CORRUPT_NONE")) {
			m_corrupt = Corrupt.CORRUPT_NONE;
			Logger.log_i("LinkSim: Will not corrupt any PDUs.\n");
		} else if (dir.equals("CORRUPT_EOF_CHECKSUM")) {
			m_corrupt = Corrupt.CORRUPT_EOF_CHECKSUM;
			Logger.log_i("LinkSim: Will corrupt checksum in outgoing EOF-no-error PDUs.\n");
		} else if (dir.equals("CORRUPT_EOF_FILE_SIZE")) {
			m_corrupt = Corrupt.CORRUPT_EOF_FILE_SIZE;
			Logger.log_i("LinkSim: Will corrupt file-size in outgoing EOF-no-error PDUs.\n");
		} else {
			Logger.log_i("<WARNING> Unrecognized LinkSim directive (" + dir + ").\n");
		}
	}

	/**
	 * Another entity -- like a receiving entity or a sending entity,
	 * sends a PDU to this component. We may pass these PDUs on to the
	 * remote entity depending on the current mode.
	 */
	void givePDU(Data pdu) {

		// The copy is what gets queued, so corruption in getPDU does not alter the sender's
		// buffer.
		Data pdu_copy = new Data(pdu.get());

		if (m_mode == Mode.NORMAL) {
			// Percentages run 0-99, so a success rate of 100 always delivers and 0 never does.
			if (randomPercentage() < m_success_rate) {
				storePduInSlotOne(pdu_copy);
			} else {
				if (m_output_messages_general) {
					PDU_TYPE pdu_type = pduType(pdu_copy);
					if (pdu_type == PDU_TYPE._FD_) {
						Logger.log_i("!Link_Sim     Random droppage (Filedata)\n");
					} else {
						Logger.log_i("!Link_Sim     Random droppage (control PDU)\n");
					}
				}
			}
		} else if (m_mode == Mode.DUPLICATE) {
			// Percentages above 95 (96-99) duplicate, about four PDUs in a hundred. Both slots
			// then hold the same object.
			if (randomPercentage() <= LINK_SIM_DUPLICATE_PERCENTAGE) {
				storePduInSlotOne(pdu_copy);
			} else {
				if (m_output_messages_general) {
					Logger.log_i("!Link_Sim     Random duplication.\n");
				}
				storePduInSlotOne(pdu_copy);
				storePduInSlotTwo(pdu_copy);
			}
		} else if (m_mode == Mode.REORDER) {
			// Only one PDU can be held back at a time; while slot two is full, everything goes to
			// slot one. The held PDU goes out after the next PDU taken, which reverses their
			// order.
			if (randomPercentage() > LINK_SIM_REORDER_PERCENTAGE && !m_is_slot_two_occupied) {
				if (m_output_messages_general) {
					Logger.log_i("!Link_Sim     Random reordering.\n");
				}
				storePduInSlotTwo(pdu_copy);
			} else {
				storePduInSlotOne(pdu_copy);
			}
		} else if (m_mode == Mode.DROP_ONE_MD) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			if (pdu_type == PDU_TYPE._MD_) {
				if (m_output_messages_for_dirs) {
					Logger.log_i("!Link_Sim     (dropped one MD)\n");
				}
				// Dropping one PDU switches back to NORMAL, so only the first matching PDU after
				// the directive is lost.
				m_mode = Mode.NORMAL;
			} else {
				storePduInSlotOne(pdu_copy);
			}
		} else if (m_mode == Mode.DROP_ONE_EOF) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			if (pdu_type == PDU_TYPE._EOF_) {
				if (m_output_messages_for_dirs) {
					Logger.log_i("!Link_Sim     (dropped one EOF)\n");
				}
				m_mode = Mode.NORMAL;
			} else {
				storePduInSlotOne(pdu_copy);
			}
		} else if (m_mode == Mode.DROP_ONE_FIN) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			if (pdu_type == PDU_TYPE._FIN_) {
				if (m_output_messages_for_dirs) {
					Logger.log_i("!Link_Sim     (dropped one FIN)\n");
				}
				m_mode = Mode.NORMAL;
			} else {
				storePduInSlotOne(pdu_copy);
			}
		} else if (m_mode == Mode.DROP_ONE_ACK_EOF) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			if (pdu_type == PDU_TYPE._ACK_EOF_) {
				if (m_output_messages_for_dirs) {
					Logger.log_i("!Link_Sim     (dropped one ACK_EOF)\n");
				}
				m_mode = Mode.NORMAL;
			} else {
				storePduInSlotOne(pdu_copy);
			}
		} else if (m_mode == Mode.DROP_ONE_ACK_FIN) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			if (pdu_type == PDU_TYPE._ACK_FIN_) {
				if (m_output_messages_for_dirs) {
					Logger.log_i("!Link_Sim     (dropped one ACK_FIN)\n");
				}
				m_mode = Mode.NORMAL;
			} else {
				storePduInSlotOne(pdu_copy);
			}
		} else if (m_mode == Mode.DROP_ALL_BUT_MD) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			if (pdu_type == PDU_TYPE._MD_) {
				storePduInSlotOne(pdu_copy);
			} else {
				// File-data drops are logged under the general flag, directive drops under the
				// directive flag; when the general flag is off, file-data drops fall to the second
				// branch and are logged under the directive flag.
				if (pdu_type == PDU_TYPE._FD_ && m_output_messages_general) {
					Logger.log_i("!Link_Sim     (dropping all but MD)\n");
				} else if (m_output_messages_for_dirs) {
					Logger.log_i("!Link_Sim     (dropping all but MD)\n");
				}
			}
		} else if (m_mode == Mode.DROP_ALL_BUT_EOF) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			if (pdu_type == PDU_TYPE._EOF_) {
				storePduInSlotOne(pdu_copy);
			} else {
				if (pdu_type == PDU_TYPE._FD_ && m_output_messages_general) {
					Logger.log_i("!Link_Sim     (dropping all but EOF)\n");
				} else if (m_output_messages_for_dirs) {
					Logger.log_i("!Link_Sim     (dropping all but EOF)\n");
				}
			}
		} else if (m_mode == Mode.DROP_ALL_ACK_AND_FIN) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			Logger.log_i("^^^ pdu_type: %s.\n", pdu_type);
			if (pdu_type == PDU_TYPE._ACK_EOF_ || pdu_type == PDU_TYPE._ACK_FIN_ || pdu_type == PDU_TYPE._FIN_) {
				if (m_output_messages_for_dirs) {
					Logger.log_i("!Link_Sim     (dropping all ACK & FIN)\n");
				}
			} else {
				storePduInSlotOne(pdu_copy);
			}
		} else if (m_mode == Mode.DROP_ALL_NAK) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			if (pdu_type == PDU_TYPE._NAK_) {
				if (m_output_messages_for_dirs) {
					Logger.log_i("!Link_Sim     (dropping all NAK)\n");
				}
			} else {
				storePduInSlotOne(pdu_copy);
			}
		} else if (m_mode == Mode.DROP_ALL_FIN) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			if (pdu_type == PDU_TYPE._FIN_) {
				if (m_output_messages_for_dirs) {
					Logger.log_i("!Link_Sim     (dropping all FIN)\n");
				}
			} else {
				storePduInSlotOne(pdu_copy);
			}
		} else if (m_mode == Mode.DROP_ALL) {
			PDU_TYPE pdu_type = pduType(pdu_copy);
			if (pdu_type == PDU_TYPE._FD_ && m_output_messages_general) {
				Logger.log_i("!Link_Sim     (dropping all Pdus) (FD)\n");
			} else if (pdu_type != PDU_TYPE._FD_ && m_output_messages_for_dirs) {
				Logger.log_i("!Link_Sim     (dropping all Pdus) (!FD)\n");
			}
		} else {
			// Every Mode value is handled above, so reaching here ends the program.
			Logger.log_i("<BUG> in LinkSim.java!\n");
			System.exit(0);
		}
	}

	/**
	 * Take the next queued PDU, if there is one, waiting and corrupting it
	 * as configured. Returns whether a PDU was available.
	 */
	boolean getPDU(Data pdu) {

		boolean answer;
		if (m_is_slot_one_occupied) {
			answer = true;
			// The taken PDU is copied into the caller's Data.
			pdu.content = m_slot_one.content;
			pdu.length = m_slot_one.length;
			m_is_slot_one_occupied = false;
			if (m_is_slot_two_occupied) {
				// Slot two moves up as soon as slot one is taken, so a duplicated or held-back PDU
				// is the next one returned.
				storePduInSlotOne(m_slot_two);
				m_is_slot_two_occupied = false;
			}
			if (m_delay_between_pdus > 0) {
				try {
					// The directive gives this delay in microseconds.
					TimeUnit.MICROSECONDS.sleep(m_delay_between_pdus);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so callers can still see the interruption.
					Thread.currentThread().interrupt();
				}
			}
		} else {
			answer = false;
		}
		// corrupt outgoing EOF PDUs, if enabled.
		if (answer == true && m_corrupt != Corrupt.CORRUPT_NONE) {
			corruptPDU(pdu);
		}
		return answer;
	}

	/**
	 * Returns a description of the current mode.
	 */
	String getMode() {
		String mode;
		if (m_mode == Mode.NORMAL) {
			mode = "normal";
		} else { // it's in another mode...
			mode = "other than normal";
		}
		return mode;
	}

}
