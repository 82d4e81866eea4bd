package cfdp.engine.ampcs;

/**
 * An enum to specify the destination of a file operation: move to active folder or move to finished folder.
 */
public enum EFileOperationDestinationType {
	/**
	 * indicates to move the file to the finished directory as a result of successful file delivery
	 */
	FINISHED,
	/**
	 * indicates to move the file to the active directory as a result of unsuccessful file delivery
	 */
	ACTIVE;
}
