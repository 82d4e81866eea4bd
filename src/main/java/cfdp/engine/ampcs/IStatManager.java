package cfdp.engine.ampcs;

import cfdp.engine.ID;
import cfdp.engine.TransID;

/**
 * The interface for keeping statistics of various Engine activities and thread health. It deals with the active
 * transactions as well as several unique, aggregated values since startup.
 * The interface should be thread-safe, due to several Transaction threads and the Engine's main thread
 * reporting statistics.
 */
public interface IStatManager {
	/**
	 * Routine to record the timer state for a transaction.
	 * @param transId The transaction ID of the transaction to set on
	 * @param timerState The value for the timer state: true = set, false = not set
	 */
	void setTimerState(TransID transId, boolean timerState);
	
	/**
	 * Routine to record the state for ACK PDU(s) that are in the outgoing queue for a transaction.
	 * @param transId The transaction ID of the transaction to set on
	 * @param ackPduQueued The state to set of the ACK PDU(s) being in the outgoing queue: true = some in queue, false =
	 * none in queue
	 */
	void setAckPduQueued(TransID transId, boolean ackPduQueued);
	
	/**
	 * Routine to record when the transaction successfully transmits an ACK PDU and increment stats.
	 * @param transId The transaction ID that the ACK PDU was transmitted for
	 * @param pduSize The PDU size of the ACK PDU that was transmitted
	 */
	void sentAckPdu(TransID transId, int pduSize);
	
	/**
	 * Routine to record a new uplink transaction.
	 * @param transId The transaction ID of the new transaction
	 * @param destEid The destEid of the new transaction
	 * @param closureRequested Whether Class 2 closure was requested for the new transaction
	 * @param startTime The time that the transaction started at
	 */
	void newUplinkTransaction(TransID transId, ID destEid, boolean closureRequested, long startTime);
	
	/**
	 * Routine to record when the transaction successfully transmits a File Data PDU.
	 * @param transId The transaction that the File Data PDU was transmitted in
	 * @param offset The offset of the File Data PDU transmitted
	 * @param pduSize The PDU size of the File Data PDU that was transmitted
	 */
	void sentFileDataPdu(TransID transId, int offset, int pduSize);
	
	/**
	 * Routine to record the state for EOF PDU(s) that are in the outgoing queue for a transaction.
	 * @param transId The transaction ID of the transaction to set on
	 * @param eofPduQueued The state to set of the EOF PDU(s) being in the outgoing queue: true = some in queue,
	 * false = none in queue
	 */
	void setEofPduQueued(TransID transId, boolean eofPduQueued);
	
	/**
	 * Routine to record when the transaction successfully transmits an EOF PDU.
	 * @param transId The transaction ID that the EOF PDU was transmitted for
	 * @param pduSize The PDU size of the EOF PDU that was transmitted
	 */
	void sentEofPdu(TransID transId, int pduSize);
	
	/**
	 * Routine to record the state for Metadata PDU(s) that are in the outgoing queue for a transaction.
	 * @param transId The transaction ID of the transaction to set on
	 * @param metadataPduQueued The state to set of the Metadata PDU(s) being in the outgoing queue: true = some in
	 * queue, false = none in queue
	 */
	void setMetadataPduQueued(TransID transId, boolean metadataPduQueued);
	
	/**
	 * Routine to record when the transaction successfully transmits a Metadata PDU.
	 * @param transId The transaction ID that the Metadata PDU was transmitted for
	 * @param pduSize The PDU size of the Metadata PDU that was transmitted
	 */
	void sentMetadataPdu(TransID transId, int pduSize);
	
	/**
	 * Routine to record when an uplink transaction has been deleted.
	 * @param transId The transaction ID of the transaction being deleted
	 */
	void deleteUplinkTransaction(TransID transId);
	
	/**
	 * Routine to record when the transaction receives any PDU over the queue.
	 * @param pduTime The time of when the PDU was received over the queue
	 */
	void receivedPdu(long pduTime);
	
	/**
	 * Routine to record a new downlink transaction.
	 * @param transId The transaction ID of the new transaction
	 * @param sourceEid The sourceEid of the new transaction
	 * @param closureRequested Whether Class 2 closure was requested for the new transaction
	 */
	void newDownlinkTransaction(TransID transId, ID sourceEid, boolean closureRequested);
	
	/**
	 * Routine to record the state for NAK PDU(s) that are in the outgoing queue for a transaction.
	 * @param transId The transaction ID of the transaction to set on
	 * @param nakPduQueued The state to set of the NAK PDU(s) being in the outgoing queue: true = some in queue,
	 * false = none in queue
	 */
	void setNakPduQueued(TransID transId, boolean nakPduQueued);
	
	/**
	 * Routine to record when the transaction successfully transmits a NAK PDU.
	 * @param transId The transaction ID that the NAK PDU was transmitted for
	 * @param pduSize The PDU size of the NAK PDU that was transmitted
	 */
	void sentNakPdu(TransID transId, int pduSize);
	
	/**
	 * Routine to record the state for Finished PDU(s) that are in the outgoing queue for a transaction.
	 * @param transId The transaction ID of the transaction to set on
	 * @param finishedPduQueued The state to set of the Finished PDU(s) being in the outgoing queue:
	 * true = some in queue, false = none in queue
	 */
	void setFinishedPduQueued(TransID transId, boolean finishedPduQueued);
	
	/**
	 * Routine to record when the transaction successfully transmits a Finished PDU.
	 * @param transId The transaction ID that the Finished PDU was transmitted for
	 * @param pduSize The PDU size of the Finished PDU that was transmitted
	 */
	void sentFinishedPdu(TransID transId, int pduSize);
	
	/**
	 * Routine to record the file size determined for the file used in a transaction.
	 * @param transId The transaction ID that the determined file size is associated with
	 * @param fileSize The file size determined to record
	 */
	void determinedFileSize(TransID transId, long fileSize);
	
	/**
	 * Routine to record the amount of data that was successfully downlinked.
	 * @param transId The transaction ID that the downlinked data is associated with
	 * @param dataLength The amount of data that was successfully downlinked
	 */
	void downlinkedFileData(TransID transId, int dataLength);
	
	/**
	 * Routine to record when a downlink transaction has been deleted.
	 * @param transId The transaction ID of the transaction being deleted
	 */
	void deleteDownlinkTransaction(TransID transId);
	
	/**
	 * Routine to record whether we can access the filestore.
	 * @param accessOk The result of if we can access the filestore: true = can access filestore, false = can't access the filestore
	 */
	void filestoreAccessOk(boolean accessOk);
	
	/**
	 * Routine to write out the current contents of the StatManager to file.
	 * @param saveFilename The filename used to store the current StatManager contents to
	 */
	void save(String saveFilename);
	
	/**
	 * Routine to restore the file currently being used by the StatManager from the provided, save file.
	 * @param restoreFilename The filename used to get and restore the saved StatManager contents from
	 */
	void restore(String restoreFilename);
	
	/**
	 * Routine to record the state of when the StatManager last performed a save to file.
	 * @param stateSaveTime the state of when the StatManager last performed a save to file
	 */
	void setStateSaveTime(long stateSaveTime);
}
