package cfdp.engine;

import cfdp.engine.ampcs.PduLog;
import cfdp.engine.ampcs.RequestResult;

public interface User {

	// This is supposed to be "central station" where all indications are sent.
	public void indication (IndicationType type, TransStatus status, RequestResult requestResult);

	/**
	 * Lets the user state whether a subject is of interest.
	 */
	public boolean ofInterest (Subject subject);

	public void debug (String s);

    public void info(String message);

    public void warning (String s);

	public void error (String msg);

	/**
	 * Called for each PDU; incomingPdu tells the direction, and sessionId and host name the session.
	 */
	public void pdu
	(
			TransStatus status,
			boolean    incomingPdu,
			String     pduId,
			PduLog     pduLog,
			long       sessionId,
			String     host
	);
}
