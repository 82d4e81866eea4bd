package cfdp.engine;

/**
 * Per-node and global settings the engine reads; the ID argument selects the remote entity.
 */
public interface MIB
{
	/**
	 * ack limit
	 */
	int ackLimit(ID node);

	/**
	 * unacknowledged timeout
	 * @param node
	 */
	int ackTimeout(ID node);

	/**
	 * no-activity timeout
	 * @param node
	 */
	int inactivityTimeout(ID node);

	boolean issueEofRecv();

	boolean issueEofSent();

	boolean issueFileSegmentRecv();

	boolean issueFileSegmentSent();

	int nakLimit(ID node);

	/**
	 * NAK timeout
	 * @param node
	 */
	int nakTimeout(ID node);

	/**
	 * fault handler setting
	 * @param conditionCode
	 */
	Response response(ConditionCode conditionCode);

	boolean saveIncompleteFiles(ID node);

	/**
	 * maxOutgoingChunkSize or PDU chunk length
	 */
	int maxFileChunkLength();

	/**
	 * Maximum Gaps per nak PDU
	 */
	int maxGapsPerNakPDU();

	/**
	 * Maximum concurrent transactions
	 */
	int maxConcurrentTransactions();

	/**
	 * maximum file name length 
	 */
	int maxFilenameLength();

	/**
	 * report unknown transactions
	 */
	boolean reportUnknownTransaction();

	/**
	 * class1 timers running (ack,nak,inactivity)
	 */
	boolean class1TimersRunning();

	/**
	 * class2 timers running (ack,nak,inactivity)
	 */
	boolean class2TimersRunning();

	/**
	 * incoming uplink switch
	 * @param node
	 */
	boolean uplinkOn(ID node);

	/**
	 * length of generated transaction sequence numbers
	 */
	default int genTransSeqNumLength()
	{
		// Zero is the default; its meaning is left to the engine.
		return 0;
	}

	/**
	 * outgoingFileChunkSize
	 */
	int outgoingFileChunkSize(ID node);

	/**
	 * Data & Directive Queue Cycle Mode
	 */
	default CycleMode getCycleMode()
	{
		// By default pending directives are served before file data.
		return CycleMode.DIR_THEN_DATA;
	}

	/**
	 * whether acknowledgement is required for the node
	 */
	default boolean ackRequired(ID node)
	{
		// Acknowledgement is required unless an implementation overrides this.
		return true;
	}
	
	default boolean applyCRC(ID nodeID)
	{
		// CRCs are not added by default, while checkCRC defaults to checking them on incoming file
		// data.
		return false;
	}
	
	/**
	 * If true, check CRC in File Data
	 */
	default boolean checkCRC(ID nodeID)
	{
		return true;
	}
}
