/*
 * Defines the user operations carried between users and CFDP engines as small immutable value
 * classes nested in the UserOperation interface, one per MessageType. Each class stores its
 * parameters in final fields, set once by a package-private constructor, so instances are built
 * inside this package. getType returns one fixed MessageType per class, and put writes only that
 * operation's parameters onto a caller-supplied Encoder, in a fixed field order. Most put methods
 * return true; the two filestore classes instead warn on the encoder's result and return false
 * when they cannot obtain an LV.
 */
package cfdp.engine;

/**
 * Represents user operations to be transferred between users and 
 * CFDP engines.
 */
public interface UserOperation extends java.io.Serializable {

	/**
	 * Returns the message type of the operation.
	 */
	public MessageType getType ();

	/**
	 * Writes this operation's parameters, not its type, in the order a reader must decode them. A
	 * false return means the operation could not be encoded; in the shown classes that happens
	 * only before any byte is written.
	 */
	public boolean put (Encoder encoder);
	

	static class OriginatingTransactionID implements UserOperation {
		/**
		 * The whole body of this operation is this one transaction ID, so put writes nothing else.
		 */
		private final TransID transID;
		OriginatingTransactionID (TransID tid) 
		{
			this.transID = tid;
		}
		public MessageType getType () {
			return MessageType.ORIGINATING_TRANSACTION_ID;
		}
		public TransID getTransID () { return transID; }
		public boolean put (Encoder encoder) {
			encoder.putTransID (transID);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("OriginatingTransactionID[tx=");
			sb.append (getTransID ()).append (']');
			return sb.toString ();
		}
	}

	static class ProxyPutRequest implements UserOperation {
		private final ID dest_id;
		/**
		 * Both file names are kept as LV objects rather than strings. The name getters below turn
		 * them back into text on each call through LV.getString.
		 */
		private final LV source_file, dest_file;
		ProxyPutRequest (ID id, LV source, LV dest) 
		{
			this.dest_id = id;
			this.source_file = source;
			this.dest_file = dest;
		}
		public MessageType getType () {
			return MessageType.PROXY_PUT_REQUEST;
		}
		public ID getID () { return dest_id; }
		public LV getSourceFileLV () { return source_file; }
		public LV getDestFileLV () { return dest_file; }
		/**
		 * The constructor does not check its arguments for null, so a null LV surfaces only when
		 * this getter or put dereferences it.
		 */
		public String getSourceFileName () {
			return source_file.getString ();
		}
		public String getDestFileName () {
			return dest_file.getString ();
		}
		/**
		 * The order is the destination ID with its length, then the source-file LV, then the
		 * destination-file LV. Reordering these calls changes the encoded layout that a reader
		 * depends on.
		 */
		public boolean put (Encoder encoder) {
			encoder.putLengthID (dest_id);
			encoder.putLV (source_file);
			encoder.putLV (dest_file);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("ProxyPutRequest[dest=").append (getID ());
			sb.append (",source=").append (getSourceFileLV ());
			sb.append (",dest=").append (getDestFileLV ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class ProxyMessageToUser implements UserOperation {
		private final LV message_text;
		ProxyMessageToUser (LV text) 
		{
			this.message_text = text;
		}
		public MessageType getType () {
			return MessageType.PROXY_MESSAGE_TO_USER;
		}
		public LV getMessageTextLV () { return message_text; }
		public String getMessageText () {
			return message_text.getString ();
		}
		public boolean put (Encoder encoder) {
			// The body is only the message text LV, with no length or type byte added here beyond
			// what putLV writes.
			encoder.putLV (message_text);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("ProxyMessageToUser[text=");
			sb.append (getMessageTextLV ()).append (']');
			return sb.toString ();
		}
	}

	static class ProxyFilestoreRequest implements UserOperation {
		private final FilestoreRequest request;
		ProxyFilestoreRequest (FilestoreRequest fsr) 
		{
			this.request = fsr;
		}
		public MessageType getType () {
			return MessageType.PROXY_FILESTORE_REQUEST;
		}
		public FilestoreRequest getFilestoreRequest () { return request; }
		public boolean put (Encoder encoder) {
			// The LV is fetched from the request each time put runs, not at construction, so a
			// request that cannot yield one is found only when encoding.
			LV lv = request.getLV ();
			if (lv == null) {
				// Warns through the encoder's result object and returns false before writing
				// anything, leaving no partial body for this operation in the encoder.
				encoder.getResult ().warn ("unable to get FilestoreRequest LV");
				return false;
			}
			lv.put (encoder);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			// Relies on the FilestoreRequest's own toString for the bracketed content.
			sb.append ("ProxyFilestoreRequest[").append (getFilestoreRequest ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class ProxyFaultHandlerOverride implements UserOperation {
		private final ConditionCode condition_code;
		private final Response response;
		ProxyFaultHandlerOverride (ConditionCode c, Response r)
		{
			this.condition_code = c;
			this.response = r;
		}
		public MessageType getType () {
			return MessageType.PROXY_FAULT_HANDLER_OVERRIDE;
		}
		public ConditionCode getConditionCode () { return condition_code; }
		public Response getFaultHandler () { return response; }
		public boolean put (Encoder encoder) {
			// Packs both enums into one byte: the condition ordinal goes in the high four bits and
			// the response ordinal in the low four. For example, condition ordinal 3 and response
			// ordinal 2 give 3*16+2 = 50 (0x32). The fields stay apart only while both ordinals
			// are below 16.
			int b = condition_code.ordinal () * 16 + response.ordinal ();
			encoder.putByte (b);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("ProxyFaultHandlerOverride[");
			sb.append (getConditionCode ());
			sb.append (",").append (getFaultHandler ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class ProxyTransmissionMode implements UserOperation {
		private final boolean acknowledged;
		ProxyTransmissionMode (boolean ack) 
		{
			this.acknowledged = ack;
		}
		public MessageType getType () {
			return MessageType.PROXY_TRANSMISSION_MODE;
		}
		public boolean isAcknowledged () { return acknowledged; }
		public boolean put (Encoder encoder) {
			// Encodes the flag as a whole byte, 1 for acknowledged and 0 otherwise, rather than as
			// a single bit.
			encoder.putByte (acknowledged ? 1 : 0);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("ProxyTransmissionMode[acknowledged=");
			sb.append (isAcknowledged ()).append (']');
			return sb.toString ();
		}
	}

	static class ProxyFlowLabel implements UserOperation {
		private final LV lv;
		ProxyFlowLabel (LV lv) 
		{
			this.lv = lv;
		}
		public MessageType getType () {
			return MessageType.PROXY_FLOW_LABEL;
		}
		public LV getLV () { return lv; }
		public String getFlowLabel () {
			return lv.getString ();
		}
		public boolean put (Encoder encoder) {
			// Like ProxyMessageToUser, the body is just this one LV, written through
			// encoder.putLV.
			encoder.putLV (lv);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("ProxyFlowLabel[lv=");
			sb.append (getLV ()).append (']');
			return sb.toString ();
		}
	}

	static class ProxySegmentationControl implements UserOperation {
		private final boolean segmentation_control;
		ProxySegmentationControl (boolean s)
		{
			this.segmentation_control = s;
		}
		public MessageType getType () {
			return MessageType.PROXY_SEGMENTATION_CONTROL;
		}
		public boolean getValue () { return segmentation_control; }
		public boolean put (Encoder encoder) {
			// Same one-byte 1/0 encoding as ProxyTransmissionMode, here for the
			// segmentation-control flag.
			encoder.putByte (segmentation_control ? 1 : 0);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("ProxySegmentationControl[value=");
			sb.append (getValue ()).append (']');
			return sb.toString ();
		}
	}

	static class ProxyPutResponse implements UserOperation {
		private final ConditionCode condition_code;
		private final DeliveryCode delivery_code;
		private final FileStatus file_status;
		ProxyPutResponse (ConditionCode c, DeliveryCode d, FileStatus f)
		{
			this.condition_code = c;
			this.delivery_code = d;
			this.file_status = f;
		}
		public MessageType getType () {
			return MessageType.PROXY_PUT_RESPONSE;
		}
		public ConditionCode getConditionCode () { return condition_code; };
		public DeliveryCode getDeliveryCode () { return delivery_code; };
		public FileStatus getFileStatus () { return file_status; };
		public boolean put (Encoder encoder) {
			// Three enums share one byte: condition ordinal times 16 in the high nibble, delivery
			// ordinal times 4 in bits 2 and 3, file-status ordinal in bits 0 and 1. For example,
			// ordinals 2, 1 and 3 give 32+4+3 = 39 (0x27). The fields stay separate only while
			// delivery and file-status ordinals are below 4 and the condition ordinal is below 16.
			int b = condition_code.ordinal () * 16; 
			b += delivery_code.ordinal () * 4;
			b += file_status.ordinal ();
			encoder.putByte (b);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("ProxyPutResponse[");
			sb.append (getConditionCode ());
			sb.append (",").append (getDeliveryCode ());
			sb.append (",").append (getFileStatus ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class ProxyFilestoreResponse implements UserOperation {
		private final FilestoreResponse response;
		ProxyFilestoreResponse (FilestoreResponse r)
		{
			this.response = r;
		}
		public MessageType getType () {
			return MessageType.PROXY_FILESTORE_RESPONSE;
		}
		public FilestoreResponse getResponse () { return response; }
		public boolean put (Encoder encoder) {
			// As in ProxyFilestoreRequest, the LV is obtained at encode time; a null result is
			// reported as a warning and put returns false without writing.
			LV lv = response.getLV ();
			if (lv == null) {
				encoder.getResult ().warn ("unable to get FilestoreResponse LV");
				return false;
			}
			lv.put (encoder);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			// Prints the response's request and result directly rather than its LV, so toString
			// works even when getLV would return null.
			sb.append ("ProxyFilestoreResponse[request=").append (response.getRequest ());
			sb.append (",result=").append (response.getResult ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class ProxyPutCancel implements UserOperation {
		ProxyPutCancel ()
		{
		}
		public MessageType getType () {
			return MessageType.PROXY_PUT_CANCEL;
		}
		/**
		 * A cancel carries no parameters; its MessageType alone conveys the operation, so put
		 * writes nothing and reports success.
		 */
		public boolean put (Encoder encoder) {
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("ProxyPutCancel[]");
			return sb.toString ();
		}
	}

	static class DirectoryListingRequest implements UserOperation {
		private final LV dir_name;
		private final LV dir_file_name;
		DirectoryListingRequest (LV dir, LV file)
		{
			this.dir_name = dir;
			this.dir_file_name = file;
		}
		public MessageType getType () {
			return MessageType.DIRECTORY_LISTING_REQUEST;
		}
		public LV getDirectoryLV () { return dir_name; }
		public LV getFileLV () { return dir_file_name; }
		public String getDirectoryName () { return dir_name.getString (); }
		public String getFileName () { return dir_file_name.getString (); }
		public boolean put (Encoder encoder) {
			// The directory LV is written before the file LV, and each writes itself through
			// LV.put rather than encoder.putLV.
			dir_name.put (encoder);
			dir_file_name.put (encoder);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("DirectoryListingRequest[dir=").append (getDirectoryLV ());
			sb.append (",file=").append (getFileLV ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class DirectoryListingResponse implements UserOperation {
		private final boolean successful;
		private final LV dir_name;
		private final LV dir_file_name;
		DirectoryListingResponse (boolean s, LV dir, LV file)
		{
			this.successful = s;
			this.dir_name = dir;
			this.dir_file_name = file;
		}
		public MessageType getType () {
			return MessageType.DIRECTORY_LISTING_RESPONSE;
		}
		public boolean isSuccessful () { return successful; }
		public LV getDirectoryLV () { return dir_name; }
		public LV getFileLV () { return dir_file_name; }
		public String getDirectoryName () { return dir_name.getString (); }
		public String getFileName () { return dir_file_name.getString (); }
		public boolean put (Encoder encoder) {
			// A leading status byte precedes the two LVs: 0 on success, 0x80 (only the top bit
			// set) on failure. A reader must consume this byte before the directory and file
			// names.
			encoder.putByte (successful ? 0 : 0x80);
			dir_name.put (encoder);
			dir_file_name.put (encoder);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("DirectoryListingResponse[successful=").append (successful);
			sb.append (",dir=").append (getDirectoryLV ());
			sb.append (",file=").append (getFileLV ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class RemoteStatusReportRequest implements UserOperation {
		private final TransID transID;
		private final LV report_file_name;
		RemoteStatusReportRequest (TransID tid, LV file)
		{
			this.transID = tid;
			this.report_file_name = file;
		}
		public MessageType getType () {
			return MessageType.REMOTE_STATUS_REPORT_REQUEST;
		}
		public TransID getTransID () { return transID; }
		public LV getReportFileLV () { return report_file_name; }
		public String getReportFileName () { return report_file_name.getString (); }
		public boolean put (Encoder encoder) {
			// The transaction ID comes first, followed by the report file LV.
			encoder.putTransID (transID);
			report_file_name.put (encoder);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("RemoteStatusReportRequest[tx=").append (getTransID ());
			sb.append (",report=").append (getReportFileLV ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class RemoteStatusReportResponse implements UserOperation {
		private final TransID transID;
		private final StatusCode status_code;
		private final boolean successful;
		RemoteStatusReportResponse (TransID tid, StatusCode ts, boolean s)
		{
			this.transID = tid;
			this.status_code = ts;
			this.successful = s;
		}
		public MessageType getType () {
			return MessageType.REMOTE_STATUS_REPORT_RESPONSE;
		}
		public TransID getTransID () { return transID; }
		public boolean isSuccessful () { return successful; }
		public StatusCode getStatus () { return status_code; }
		public boolean put (Encoder encoder) {
			// The status ordinal is shifted into the top two bits and the success flag occupies
			// bit 0. For example, status ordinal 2 with success gives (2<<6)+1 = 129 (0x81). The
			// bits overlap only if the status ordinal exceeds 3.
			int b = (status_code.ordinal () << 6) + (successful ? 1 : 0);
			encoder.putByte (b);
			// The flag byte is written before the transaction ID, the reverse of the request's
			// order, where the ID leads.
			encoder.putTransID (transID);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("RemoteStatusReportResponse[tx=").append (getTransID ());
			sb.append (",successful=").append (isSuccessful ());
			sb.append (",status=").append (getStatus ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class RemoteSuspendRequest implements UserOperation {
		private final TransID transID;
		RemoteSuspendRequest (TransID tid)
		{
			this.transID = tid;
		}
		public MessageType getType () {
			return MessageType.REMOTE_SUSPEND_REQUEST;
		}
		public TransID getTransID () { return transID; }
		public boolean put (Encoder encoder) {
			// The body is only the transaction ID naming the transaction the request applies to.
			encoder.putTransID (transID);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("RemoteSuspendRequest[tx=").append (getTransID ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class RemoteSuspendResponse implements UserOperation {
		private final TransID transID;
		private final StatusCode status_code;
		private final boolean suspended;
		RemoteSuspendResponse (TransID tid, StatusCode ts, boolean s)
		{
			this.transID = tid;
			this.status_code = ts;
			this.suspended = s;
		}
		public MessageType getType () {
			return MessageType.REMOTE_SUSPEND_RESPONSE;
		}
		public TransID getTransID () { return transID; }
		public boolean isSuspended () { return suspended; }
		public StatusCode getStatus () { return status_code; }
		public boolean put (Encoder encoder) {
			// The suspended flag takes bit 7 and the status ordinal is shifted into bits 5 and 6.
			// For example, suspended with status ordinal 1 gives 0x80+0x20 = 160 (0xA0). Status
			// ordinals of 4 or more would reach bit 7 and mix with the flag.
			int b = (suspended ? 0x80 : 0) + (status_code.ordinal () << 5);
			encoder.putByte (b);
			encoder.putTransID (transID);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("RemoteSuspendResponse[tx=").append (getTransID ());
			sb.append (",status=").append (getStatus ());
			sb.append (",suspended=").append (isSuspended ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class RemoteResumeRequest implements UserOperation {
		private final TransID transID;
		RemoteResumeRequest (TransID tid)
		{
			this.transID = tid;
		}
		public MessageType getType () {
			return MessageType.REMOTE_RESUME_REQUEST;
		}
		public TransID getTransID () { return transID; }
		public boolean put (Encoder encoder) {
			// Same body as RemoteSuspendRequest: just the transaction ID.
			encoder.putTransID (transID);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("RemoteResumeRequest[tx=").append (getTransID ());
			sb.append (']');
			return sb.toString ();
		}
	}

	static class RemoteResumeResponse implements UserOperation {
		private final TransID transID;
		private final StatusCode status_code;
		private final boolean suspended;
		RemoteResumeResponse (TransID tid, StatusCode ts, boolean s)
		{
			this.transID = tid;
			this.status_code = ts;
			this.suspended = s;
		}
		public MessageType getType () {
			return MessageType.REMOTE_RESUME_RESPONSE;
		}
		public TransID getTransID () { return transID; }
		public boolean isSuspended () { return suspended; }
		public StatusCode getStatus () { return status_code; }
		public boolean put (Encoder encoder) {
			// Uses exactly the byte layout of RemoteSuspendResponse, flag in bit 7 and status
			// ordinal shifted left by 5, followed by the transaction ID, so both responses decode
			// the same way.
			int b = (suspended ? 0x80 : 0) + (status_code.ordinal () << 5);
			encoder.putByte (b);
			encoder.putTransID (transID);
			return true;
		}
		public String toString () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("RemoteResumeResponse[tx=").append (getTransID ());
			sb.append (",status=").append (getStatus ());
			sb.append (",suspended=").append (isSuspended ());
			sb.append (']');
			return sb.toString ();
		}
	}

}
