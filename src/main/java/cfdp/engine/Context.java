package cfdp.engine;

/**
 * Context objects are private to a (Client) entity. 
 */

// No public fields or methods; all fields are fixed (final).

class Context {
	
	/**
	 * All fields are read once from the client at construction, so later changes made through the
	 * client's setters are not seen by this context.
	 */
	private final User user;
	private final MIB mib;
	private final Filestore filestore;
	private final CommLink commLink;
	private final ChecksumAlgorithm checksumAlgorithm;
	private final boolean checksumValidationEnabled;
	private final FilestoreRequestFactoryLV fsrFactory;
	private final UserOperationFactoryLV messageFactory;
	private final FilestoreRequestHandler fsrHandler;
	
	/**
	 * Collect the client's user, MIB, comm link, filestore, EOF PDU checksum
	 * settings and filestore request handler, and create the LV factories.
	 */
	Context (Client client) {
		user =client.getUser();
		mib = client.getMIB();
		commLink = client.getCommLink();
		filestore = client.getFilestore();
		// Checksum settings are captured here so that every EOF PDU handled through this context
		// uses the same algorithm and validation choice.
		checksumAlgorithm = client.getEofPduChecksumAlgorithm();
		checksumValidationEnabled = client.getEofPduChecksumValidationEnabled();
		// A fresh factory pair is built per context and is not shared with the client or with
		// other contexts.
		fsrFactory = new FilestoreRequestFactoryLV();
		messageFactory = new UserOperationFactoryLV();
		fsrHandler = client.getRequestHandler();
	}
	
	CommLink getCommLink() {
		return commLink;
	}
	
	Filestore getFilestore() {
		return filestore;
	}
	
	MIB getMIB() {
		return mib;
	}
	
	User getUser() {
		return user;
	}
	
	ChecksumAlgorithm getChecksumAlgorithm() {
		return checksumAlgorithm;
	}
	
	boolean getChecksumValidationEnabled() {
		return checksumValidationEnabled;
	}
	
	FilestoreRequestFactoryLV getFilestoreRequestFactoryLV() {
		return fsrFactory;
	}
	
	UserOperationFactoryLV getMessageFactoryLV () {
		return messageFactory;
	}
	
	FilestoreRequestHandler getRequestHandler() {
		return fsrHandler;
	}
}
