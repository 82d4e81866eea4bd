package cfdp.engine.ampcs;

import cfdp.engine.TransStatus;

/**
 * A class that implements this interface will be responsible for publishing product generation messages to the
 * message bus for downlink and uplink files involved in the transactions.
 */
public interface ICfdpAmpcsProductPlugin {
	/**
	 * Method called when a product should be generated for a transaction that has been completed.
	 * @param transStatus - the transaction whose file(s) should be published to the message bus
	 * @param productId - the ID for the product
	 */
	void productGeneration(TransStatus transStatus, String productId);
	
	/**
	 * Method to publish a ProductGenerationStarted message on the message bus
	 * @param transStatus - the status of the transaction to be published to the message bus
	 */
	void publishProductStartedMessage(TransStatus transStatus);
}
