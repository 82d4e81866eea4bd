package cfdp.engine.ampcs;

/**
 * The interface to classes that can lookup configuration information and provide Metadata configuration
 * information to be used by the Engine.
 */
public interface IMetadataConfigurationLookup {
	/**
	 * Get the downlink configuration for whether the PDU log should be included in the Metadata file.
	 * @return true if the PDU log should be included in the Metadata file for downlinks, false otherwise
	 */
	public boolean getDownlinkMetadataIncludePduLogEnabledProperty();
	
	/**
	 * Get the uplink configuration for whether the PDU log should be included in the Metadata file.
	 * @return true if the PDU log should be included in the Metadata file for uplinks, false otherwise
	 */
	public boolean getUplinkMetadataIncludePduLogEnabledProperty();
}
