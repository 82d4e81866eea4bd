package cfdp.engine.ampcs;

/**
 * The interface to classes that can lookup configuration information and provide the "top-level" directories to find,
 * store, move, etc. files being used by the Engine. 
 */
public interface IDirectoriesConfigurationLookup {
	/**
	 * Get the "top-level" directory to move downlink file data to when a downlink is successful.
	 * @return the "top-level" directory to move downlink file data to when a downlink is successful
	 */
	public String getFinishedDownlinkFilesTopLevelDirectory();
	/**
	 * Get the "top-level" directory to move downlink file data to when a downlink is unsuccessful.
	 * @return the "top-level" directory to move downlink file data to when a downlink is unsuccessful
	 */
	public String getActiveDownlinkFilesTopLevelDirectory();
	/**
	 * Get the sub-directory for unknown downlink filenames that sits under the
	 * "top-level" directory to move downlink file data.
	 * @return the sub-directory for unknown downlink filenames that sits under the "top-level" directory
	 */
	public String getUnknownDestinationFilenameDownlinkFilesSubdirectory();
	/**
	 * Get the "top-level" directory to find uplink file data to uplink files.
	 * @return the "top-level" directory to find uplink file data to uplink files
	 */
	public String getUplinkFilesTopLevelDirectory();
	/**
	 * Get the directory used to store temporary files.
	 * @return the directory used to store temporary files
	 */
	public String getTemporaryFilesDirectory();
}
