/*
 * Holds the fields of an ACK PDU and encodes them after the header as a two-byte body, logging
 * each field to the given entry.
 */
package cfdp.engine;

import java.util.List;

/**
 * ACK PDU contents.
 */
class ACK {
	FileDirCode directive_code;
	int directive_subtype_code;
	ConditionCode condition_code = ConditionCode.NO_ERROR;
	int spare;
	StatusCode status_code = StatusCode.UNDEFINED;

	@Override
	public String toString() {
		return "ACK: " + directive_code + ", " + condition_code + ", " + status_code + ".";
	}

	PDU makePDU(HDR hdr, List<String> pduLogEntry) {
		Encoder encoder = hdr.getEncoder(FileDirCode.ACK_PDU, pduLogEntry);
		pduLogEntry.add("fileDirective=ACK");
		// The acknowledged directive code goes in the high nibble and the subtype in the low one;
		// e.g. acknowledging EOF (ordinal 4) with subtype 0 gives 0x40.
		encoder.putByte((directive_code.ordinal() << 4) | (directive_subtype_code & 0x0F));
		// Condition code in bits 7-4, spare in bits 3-2 and status in bits 1-0, so the status
		// code's ordinal must fit in two bits.
		encoder.putByte((condition_code.ordinal() << 4) | ((spare & 3) << 2) | status_code.ordinal());
		pduLogEntry.add("directiveCode=" + directive_code.ordinal());
		pduLogEntry.add("directiveSubtypeCode=" + directive_subtype_code);
		pduLogEntry.add("conditionCode=" + condition_code.ordinal());
		pduLogEntry.add("statusCode=" + status_code.ordinal());
		return hdr.finishPDU(encoder, pduLogEntry);
	}
}
