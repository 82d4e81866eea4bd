package cfdp.engine.ampcs;

import cfdp.engine.ID;
import cfdp.engine.TransID;
import cfdp.engine.TransStatus;

import java.util.Map;

/**
 * The interface to a class that maintains the most recent removed transactions.
 * This class also allows for various combinations of gets.
 */
public interface IFinishedTransactionsHistory {
	/**
	 * This method should be used to add a transaction, especially as done right before deletion of a transaction when
	 * the transaction status information is known.
	 * @param transStatus The transaction status to attempt to add for later presentation via MIB gets.
	 */
	void addFinishedTransaction(TransStatus transStatus);
	
	/**
	 * <p>This method populates a map of ordered maps.  Each ordered map in the map contains all of the information
	 * related to a transaction that is being stored.  The order of this inner map is guaranteed by the usage of
	 * OrderedProperties. The map includes keys representing the transaction and each of the fields.
	 * @param propertiesMap The map to populate
	 */
	void populateAllFinishedTransactions(Map<String, OrderedProperties> propertiesMap);
	
	/**
	 * This method works similarly to populateAllFinishedTransactions, except that only matching transactions that
	 * have a matching service class are considered to be populated
	 * @param propertiesMap The map to populate as described for populateAllFinishedTransactions
	 * @param serviceClass The service class to filter on
	 */
	void populateMatchingServiceClassFinishedTransactions(Map<String, OrderedProperties> propertiesMap,
			byte serviceClass);
	
	/**
	 * This method works similarly to populateAllFinishedTransactions, except that only matching transactions that
	 * have a matching remote entity ID are considered to be populated
	 * @param propertiesMap The map to populate as described for populateAllFinishedTransactions
	 * @param remoteEntityId the remote entity ID to filter on
	 */
	void populateMatchingRemoteEntityFinishedTransactions(Map<String, OrderedProperties> propertiesMap,
			ID remoteEntityId);
	
	/**
	 * This method works similarly to populateAllFinishedTransactions, except that only matching transactions that
	 * have a matching transaction ID are considered to be populated.
	 * @param propertiesMap The map to populate as described for populateAllFinishedTransactions
	 * @param transId The TransID object to use as the filter for the transaction
	 */
	void populateMatchingSpecificFinishedTransactions(Map<String, OrderedProperties> propertiesMap, TransID transId);
}
