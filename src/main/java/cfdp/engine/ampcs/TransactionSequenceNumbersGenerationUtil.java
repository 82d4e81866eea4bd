package cfdp.engine.ampcs;

/**
 * This enum provides methods to determine the next transaction sequence number to use for an outgoing transmission.  The
 * ITransactionSequenceNumberGenerator used is provided dynamically by the application through configuration of this utility
 * with the desired generator.
 */
public enum TransactionSequenceNumbersGenerationUtil {
    INSTANCE;

    /**
     * Must be set before getNextSequenceNumber is called, which dereferences it without a check.
     */
    ITransactionSequenceNumberGenerator generator;

    /**
     * This method is used to configure the generator to be used with ampcs.cfdp
     */
    public void setGenerator(ITransactionSequenceNumberGenerator generator) {
        this.generator = generator;
    }

    /**
     * This method delivers the Unsigned Long transaction sequence number that is to be used for the next CFDP transaction.
     */
    public long getNextSequenceNumber() {
        return generator.getNext();
    }
}
