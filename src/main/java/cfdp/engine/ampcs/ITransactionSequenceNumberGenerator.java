package cfdp.engine.ampcs;

/**
 * The interface to classes capable of generating transaction sequence numbers. 
 */
public interface ITransactionSequenceNumberGenerator {
	/**
	 * Generate a new transaction sequence number
	 * @return a new transaction sequence number
	 */
	public long getNext();
}
