package cfdp.engine;

/**
 * Factory for manufacturing UserOperations.
 */
public class UserOperationFactory {
	Translation translation;
	UserOperationFactoryLV helper;

	/**
	 * Returns null and logs an error when the client is null. The client is otherwise only
	 * checked, not stored.
	 */
	public static UserOperationFactory get (Client client) {
		UserOperationFactory factory = null;
		if (client == null) {
			Logger.log_e ("UserOperationFactory.get: null client.\n");
		} else {
			factory = new UserOperationFactory ();
		}
		return factory;
	}

	UserOperationFactory () 
	{
		translation = Translation.get ();
		helper = new UserOperationFactoryLV ();
	}

	public UserOperation.OriginatingTransactionID makeOriginatingTransactionID (
		TransID transID) 
	{
		return helper.makeOriginatingTransactionID (transID);
	}

	/**
	 * Returns null when dest_id is null or when either file name cannot be turned into an LV. It
	 * also returns null when the finished operation fails isValid, so callers must check the
	 * result.
	 */
	public UserOperation.ProxyPutRequest makeProxyPutRequest (
		ID dest_id, String source_file_name, String dest_file_name) 
	{
		if (dest_id == null) {
			return null;
		}
		// TODO: determine if this is the proper place to gain access to 
		// these LV objects (especially with regard to absolute/relative 
		// path names, differentiation between LOCAL/REMOTE, etc.
		LV source_lv = translation.makeLV (source_file_name);
		if (source_lv == null) {
			Logger.log_w ("unable to convert '%s' to LV\n", source_file_name);
			return null;
		}
		LV dest_lv = translation.makeLV (dest_file_name);
		if (dest_lv == null) {
			Logger.log_w ("unable to convert '%s' to LV\n", dest_file_name);
			return null;
		}
		UserOperation.ProxyPutRequest tmp = new UserOperation.ProxyPutRequest (
			dest_id, source_lv, dest_lv);
		// Builds the operation first so that the full message can be tried once before anything is
		// handed out.
		if (isValid (tmp)) {
			return tmp;
		}
		return null;
	}

	/**
	 * Unlike the other string-based makers, this one skips isValid. Only the LV conversion can
	 * cause a null result here.
	 */
	public UserOperation.ProxyMessageToUser makeProxyMessageToUser (
		String message_text)
	{
		if (message_text == null) {
			return null;
		}
		// TODO: determine if this is the proper place to gain access to 
		// this LV object
		LV lv = translation.makeLV (message_text);
		if (lv == null) {
			Logger.log_w ("unable to convert '%s' to LV\n", message_text);
			return null;
		}
		return new UserOperation.ProxyMessageToUser (
			lv);
	}

	public UserOperation.ProxyFilestoreRequest makeProxyFilestoreRequest (
		FilestoreRequest fsr) 
	{
		return helper.makeProxyFilestoreRequest (fsr);
	}

	public UserOperation.ProxyFaultHandlerOverride makeProxyFaultHandlerOverride (
		ConditionCode c, Response r)
	{
		return helper.makeProxyFaultHandlerOverride (c, r);
	}

	public UserOperation.ProxyTransmissionMode makeProxyTransmissionMode (
		boolean ack) 
	{
		return helper.makeProxyTransmissionMode (ack);
	}

	public UserOperation.ProxyFlowLabel makeProxyFlowLabel (LV lv) {
		return helper.makeProxyFlowLabel (lv);
	}

	public UserOperation.ProxySegmentationControl makeProxySegmentationControl (
		boolean s)
	{
		return helper.makeProxySegmentationControl (s);
	}

	public UserOperation.ProxyPutResponse makeProxyPutResponse (
		ConditionCode c, DeliveryCode d, FileStatus f)
	{
		return helper.makeProxyPutResponse (c, d, f);
	}

	public UserOperation.ProxyFilestoreResponse makeProxyFilestoreResponse (
		FilestoreResponse r) 
	{
		return helper.makeProxyFilestoreResponse (r);
	}

	public UserOperation.ProxyPutCancel makeProxyPutCancel () {
		return helper.makeProxyPutCancel ();
	}

	public UserOperation.DirectoryListingRequest makeDirectoryListingRequest (
		String dir, String file)
	{
		// Null names are rejected before translation, so translation.makeLV never sees null here.
		if (dir == null || file == null) {
			return null;
		}
		// TODO: determine if this is the proper place to gain access to 
		// these LV objects (especially with regard to absolute/relative 
		// path names, differentiation between LOCAL/REMOTE, etc.
		LV dir_lv = translation.makeLV (dir);
		LV file_lv = translation.makeLV (file);
		// Both names are converted before either is checked, and the failure is not logged.
		if (dir_lv == null || file_lv == null) {
			return null;
		}
		UserOperation.DirectoryListingRequest tmp = 
			new UserOperation.DirectoryListingRequest (dir_lv, file_lv);
		if (isValid (tmp)) {
			return tmp;
		}
		return null;
	}

	public UserOperation.DirectoryListingResponse makeDirectoryListingResponse (
		boolean s, String dir, String file) 
	{
		if (dir == null || file == null) {
			return null;
		}
		// TODO: determine if this is the proper place to gain access to 
		// these LV objects (especially with regard to absolute/relative 
		// path names, differentiation between LOCAL/REMOTE, etc.
		LV dir_lv = translation.makeLV (dir);
		LV file_lv = translation.makeLV (file);
		if (dir_lv == null || file_lv == null) {
			return null;
		}
		UserOperation.DirectoryListingResponse tmp = 
			new UserOperation.DirectoryListingResponse (s, dir_lv, file_lv);
		if (isValid (tmp)) {
			return tmp;
		}
		return null;
	}

	public UserOperation.RemoteStatusReportRequest makeRemoteStatusReportRequest (
		TransID tid, String file)
	{
		// Only the file name goes through translation. The TransID is stored as given.
		if (tid == null || file == null) {
			return null;
		}
		// TODO: determine if this is the proper place to gain access to 
		// these LV objects (especially with regard to absolute/relative 
		// path names, differentiation between LOCAL/REMOTE, etc.
		LV file_lv = translation.makeLV (file);
		if (file_lv == null) {
			return null;
		}
		UserOperation.RemoteStatusReportRequest tmp = 
			new UserOperation.RemoteStatusReportRequest (tid, file_lv);
		if (isValid (tmp)) {
			return tmp;
		}
		return null;
	}

	public UserOperation.RemoteStatusReportResponse makeRemoteStatusReportResponse (
		TransID tid, StatusCode ts, boolean s)
	{
		return helper.makeRemoteStatusReportResponse (tid, ts, s);
	}

	public UserOperation.RemoteSuspendRequest makeRemoteSuspendRequest (
		TransID tid)
	{
		return helper.makeRemoteSuspendRequest (tid);
	}

	public UserOperation.RemoteSuspendResponse makeRemoteSuspendResponse (
		TransID tid, StatusCode ts, boolean s)
	{
		return helper.makeRemoteSuspendResponse (tid, ts, s);
	}

	public UserOperation.RemoteResumeRequest makeRemoteResumeRequest (
		TransID tid)
	{
		return helper.makeRemoteResumeRequest (tid);
	}

	public UserOperation.RemoteResumeResponse makeRemoteResumeResponse (
		TransID tid, StatusCode ts, boolean s)
	{
		return helper.makeRemoteResumeResponse (tid, ts, s);
	}


	/**
	 * Treats an operation as valid when MessageToUser can produce an LV for it. This is the same
	 * test ProxyFilestore put uses to decide whether anything can be encoded.
	 */
	private boolean isValid (UserOperation op) {
		MessageToUser message = MessageToUser.create (op);
		if (message == null) {
			return false;
		}
		LV lv = message.getLV ();
		return lv != null;
	}
}
