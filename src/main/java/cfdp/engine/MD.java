/*
 * Collects the contents of a Metadata PDU: file names, size, segmentation flag, and the TLVs,
 * filestore requests and user messages. As a TLVHandler it appends each decoded item to a list and
 * caches the originating transaction ID found among the messages to user. makePDU then writes the
 * flag byte, size, name LVs and these TLVs after the header, logging each field.
 */
package cfdp.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class MD implements Serializable, TLVHandler
{
	boolean file_transfer;
	boolean segmentation_control;
	int fileSize;
	String source_file_name;			// for file transfer
	String dest_file_name;
	LV source_lv;
	LV dest_lv;
	List<TLV> tlvs = new ArrayList<>(10);
	List<FilestoreRequest> filestore_requests = new ArrayList<>(10);
	List<MessageToUser> messages_to_user = new ArrayList<>(10);

	// cache for efficiency
	TransID origTransID;

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(1024);
		sb.append("MD:");
		if (file_transfer)
		{
			sb.append(" '");
			sb.append(source_file_name);
			sb.append("'");
			if (!source_file_name.equals(dest_file_name))
				sb.append(" -> '").append(dest_file_name).append("'");
		}
		String prefix = " ";
		for(FilestoreRequest fsr : filestore_requests)
		{
			sb.append(prefix).append(fsr);
			prefix = "; ";
		}
		for (MessageToUser mtu : messages_to_user)
		{
			sb.append(prefix).append(mtu);
			prefix = "; ";
		}
		sb.append(".");
		return sb.toString();
	}

	/**
	 * add one TLV
	 */
	void add(TLV tlv)
	{
		assert tlv != null;
		if (tlvs == null)
			tlvs = new ArrayList<>(10);
		tlvs.add(tlv);
	}

	@Override
	public boolean handle(TLV tlv)
	{
		// cheesy, add to list without checking whether one already there...
		// e.g., multiple Flow-Label TLVs (!)
		tlvs.add(tlv);
		return true;
	}

	@Override
	public FilestoreResponse handle(FilestoreRequest fsr)
	{
		filestore_requests.add(fsr);
		// Returning null means no filestore response; requests are only stored for later.
		return null;
	}

	@Override
	public boolean handle(FilestoreResponse fsr)
	{
		Logger.log_e("MD.handle(FilestoreResponse) unexpected!\n");
		return true;
	}

	@Override
	public boolean handle(MessageToUser m)
	{
		messages_to_user.add(m);
		// Only a message of this type whose operation is an OriginatingTransactionID updates the
		// cache, and a later one replaces an earlier one after a warning.
		if (m.getType() == MessageType.ORIGINATING_TRANSACTION_ID)
		{
			UserOperation op = m.getOperation();
			if (op instanceof UserOperation.OriginatingTransactionID)
			{
				if (origTransID != null)
					Logger.log_w("MD.handle(MessageToUser): multiple ORIGINATING_TRANSACTION_ID.\n");
				origTransID = ((UserOperation.OriginatingTransactionID) op).getTransID();
			}
		}
		return true;
	}
	
	PDU makePDU(HDR hdr, List<String> pduLogEntry)
	{
		Encoder encoder =
		hdr.getEncoder(FileDirCode.MD_PDU, pduLogEntry);
		pduLogEntry.add("fileDirective=Metadata");
		int b = 0;
		
		if (!segmentation_control)
		{
			// The high bit set means record boundaries are not respected, so a clear bit means
			// they are.
			b |= 0x80;
			pduLogEntry.add("segmentationControl=RecordBoundariesNotRespected");			
		}
		else
			pduLogEntry.add("segmentationControl=RecordBoundariesRespected");
		
		encoder.putByte(b);
			
		int size = fileSize;
		// Written as 32 bits and logged unsigned, so a fileSize of -1 logs as 4294967295.
		pduLogEntry.add("fileSize=" + Integer.toUnsignedString(size));
		encoder.putInt(size);

		// Both name LVs must be set before this call, and their strings feed the log entry.
		assert(source_lv != null);
		pduLogEntry.add("sourceFileName=" + source_lv.getString());
		encoder.putLV(source_lv);
		
		assert(dest_lv != null);
		pduLogEntry.add("destinationFileName=" + dest_lv.getString());
		encoder.putLV(dest_lv);
		
		// Filestore requests are written before messages to user, each in list order.
		for (FilestoreRequest fsr : filestore_requests)
		{
			encoder.putTLV(fsr.getTLV());
		}
			
		for (MessageToUser mtu : messages_to_user)
		{
			encoder.putTLV(mtu.getTLV());
		}
		
		return hdr.finishPDU(encoder, pduLogEntry);
	}

	void setMessages(List<MessageToUser> messages)
	{
		// The copy keeps later changes to the caller's list out of this MD; the cache ends with
		// the last OriginatingTransactionID found, with no warning for repeats.
		messages_to_user = new ArrayList<>(messages);
		for (MessageToUser m : messages)
		{
			if (m.getOperation() instanceof UserOperation.OriginatingTransactionID)
			{
				UserOperation.OriginatingTransactionID op = (UserOperation.OriginatingTransactionID) m.getOperation();
				origTransID = op.getTransID();
			}
		}
	}
}
