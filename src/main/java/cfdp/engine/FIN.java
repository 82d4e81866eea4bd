/*
 * Holds the fields of a Finished PDU, plus any filestore responses added by addResponse. It
 * encodes them after the header as one status byte followed by one TLV for each response, in the
 * order they were added.
 */
package cfdp.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Finished PDU contents.
 */
class FIN implements Serializable {
	ConditionCode condition_code = ConditionCode.NO_ERROR;
	int end_system_status = 1;
	DeliveryCode delivery_code = DeliveryCode.DATA_COMPLETE;
	FileStatus file_status = FileStatus.UNREPORTED;
	List<FilestoreResponse> responses = new ArrayList<>();

	void addResponse(FilestoreResponse response) {
		responses.add(response);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("FIN: ");
		sb.append(condition_code).append(", ").append(delivery_code).append(", ").append(file_status);
		for (FilestoreResponse r : responses)
			sb.append("; ").append(r);
		return sb.append('.').toString();
	}

	PDU makePDU(HDR hdr, List<String> pduLogEntry) {
		Encoder encoder = hdr.getEncoder(FileDirCode.FIN_PDU, pduLogEntry);
		pduLogEntry.add("fileDirective=Finished");
		// With NO_ERROR, status 1, a delivery ordinal of 1 and RETAINED_IN_FILESTORE (2), the byte
		// is 0x08 | 0x04 | 0x02 = 0x0E; only the low bit of end_system_status is kept.
		encoder.putByte((condition_code.ordinal() << 4) | ((end_system_status & 1) << 3)
				| (delivery_code.ordinal() << 2) | file_status.ordinal());
		pduLogEntry.add("conditionCode=" + condition_code.ordinal());
		pduLogEntry.add("endSystemStatus=" + end_system_status);
		pduLogEntry.add("deliveryCode=" + delivery_code.ordinal());
		pduLogEntry.add("fileStatus=" + file_status.ordinal());
		for (FilestoreResponse r : responses) {
			encoder.putTLV(r.getTLV());
			pduLogEntry.add("filestoreResponse=" + r);
		}
		return hdr.finishPDU(encoder, pduLogEntry);
	}
}
