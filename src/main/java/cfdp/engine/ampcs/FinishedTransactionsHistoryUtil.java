package cfdp.engine.ampcs;

/**
 * Implementation of the Singleton pattern to provide access to a reference to the IFinishedTransactionsHistory object.
 */
public enum FinishedTransactionsHistoryUtil {
	/**
	 * The singleton, enum value for the Singleton.
	 */
	INSTANCE;
	
	/**
	 * The IFinishedTransactionsHistory object stored locally.
	 */
	private IFinishedTransactionsHistory finishedTransactionsHistory;
	
	/**
	 * Gets a reference to the "removed transactions history".
	 * @return a reference to the IFinishedTransactionsHistory object
	 */
	public IFinishedTransactionsHistory getFinishedTransactionsHistory() {
		// Returns null until setRemovedTransactionsHistory has been called, so callers must run
		// after that setup.
		return finishedTransactionsHistory;
	}
	
	/**
	 * Sets the reference to the "removed transactions history".
	 * @param finishedTransactionsHistory the IFinishedTransactionsHistory object to used as a reference
	 */
	public void setRemovedTransactionsHistory(IFinishedTransactionsHistory finishedTransactionsHistory) {
		// The field is plain, not volatile, so a reference set on one thread has no visibility
		// guarantee for others without outside synchronization.
		this.finishedTransactionsHistory = finishedTransactionsHistory;
	}
}
