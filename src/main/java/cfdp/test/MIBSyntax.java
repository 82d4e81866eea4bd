/*
 * Defines a fixed set of text keys as public string constants, so other code can share one
 * spelling of each key.
 */
package cfdp.test;

public class MIBSyntax {

	/**
	 * Each value matches its constant's name without the MIB_ prefix, with one exception below.
	 */
	public final static String MIB_MY_ID = "MY_ID";
	public final static String MIB_ISSUE_EOF_RECV = "ISSUE_EOF_RECV";
	public final static String MIB_ISSUE_EOF_SENT = "ISSUE_EOF_SENT";
	public final static String MIB_ISSUE_FILE_SEGMENT_RECV = "ISSUE_FILE_SEGMENT_RECV";
	public final static String MIB_ISSUE_FILE_SEGMENT_SENT = "ISSUE_FILE_SEGMENT_SENT";
	public final static String MIB_ISSUE_RESUMED = "ISSUE_RESUMED";
	public final static String MIB_ISSUE_SUSPENDED = "ISSUE_SUSPENDED";
	public final static String MIB_ISSUE_TRANSACTION_FINISHED = "ISSUE_TRANSACTION_FINISHED";
	public final static String MIB_RESPONSE_TO_FAULT = "RESPONSE_TO_FAULT";
	public final static String MIB_ACK_LIMIT = "ACK_LIMIT";
	public final static String MIB_ACK_TIMEOUT = "ACK_TIMEOUT";
	public final static String MIB_INACTIVITY_TIMEOUT = "INACTIVITY_TIMEOUT";
	public final static String MIB_NAK_LIMIT = "NAK_LIMIT";
	public final static String MIB_NAK_TIMEOUT = "NAK_TIMEOUT";
	public final static String MIB_SAVE_INCOMPLETE_FILES = "SAVE_INCOMPLETE_FILES";
	/**
	 * The value is the short form OWLT, not the constant's spelled-out name, so any text matched
	 * against this key must use OWLT.
	 */
	public final static String MIB_ONE_WAY_LIGHT_TIME = "OWLT";
	public final static String MIB_APPLY_CRC = "APPLY_CRC";
	public final static String MIB_MAX_FILE_CHUNK_SIZE = "MAX_FILE_CHUNK_SIZE";
	public final static String MIB_OUTGOING_FILE_CHUNK_SIZE = "OUTGOING_FILE_CHUNK_SIZE";
	
}
