package cfdp.engine;

import java.io.Serializable;

/**
 * A TransID identifies a transaction in the MIB across the whole CFDP system.
 * 
 * <p>
 * TransID is immutable, and therefore should be used as the key in a Map collection.
 * 
 */
public final class TransID implements Serializable {

    public static final char SEPARATOR = ':';
    public static final int MAX_TRANS_SEQ_NUM_LENGTH = 8;

    static final int OLD_SEQ_NUM_LENGTH = 4;

    private final ID sourceID; // Id of the source MIB Entity that allocated this transaction.
    private final long number; // Sequence number of the transaction
    private final int numberLength; // Valid length of sequence number in bytes
    private final int hash; // Computed hash code

    /**
     * Constructor for allocating a new TransID for a newly created transaction,
     * using a 4-byte unsigned sequence number.
     */
    public TransID(ID source, int number) {
        if (source == null) {
            throw new IllegalArgumentException("null source ID");
        }
        this.sourceID = source;
        // The int is read as unsigned, so -1 becomes 4294967295 rather than a negative number.
        this.number = Integer.toUnsignedLong(number);
        this.numberLength = OLD_SEQ_NUM_LENGTH;
        this.hash = findHash(sourceID, this.number);
    }

    /** Private constructor as part of the private API of the TransID class.
     * @param sn  Sequence number
     * @param nl  Sequence Number Length
     */
    private TransID(ID src, long sn, int nl) {
        this.sourceID = src;
        this.number = sn;
        this.numberLength = nl;
        this.hash = findHash(sourceID, this.number);
    }

    private int findHash(ID id, long number) {
        final int prime = 31;
        int hash = id.hashCode();
        // Folding the high and low 32 bits puts every bit of the sequence number into the hash;
        // numberLength is left out, matching equals.
        hash = prime * hash + (int) (number >>> 32 ^ number & 0xFFFFFFFF);
        return hash;
    }

    public ID getSource() { return sourceID; }

    public long getNumber() { return number; }

    @Override
    public boolean equals(Object o) {
        if (! (o instanceof TransID)) {
            return false;
        }
        return equals((TransID) o);
    }

    public boolean equals(TransID other) {
        if (other == null) {
            return false;
        }
        // Equality compares only source and number, so two IDs that differ just in encoded length
        // are equal.
        if (getNumber() == other.getNumber() && getSource().equals(other.getSource())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        // The number is printed unsigned so that values using the top bit do not show as negative.
        sb.append(getSource()).append(SEPARATOR).append(Long.toUnsignedString(getNumber()));
        return sb.toString();
    }

    // Convenience methods used in encoding or decoding this entity's index values.

    int getSequenceNumberLength() {
        return numberLength;
    }

    void putSequenceNumberBytes(Encoder encoder) {
        // Bytes are written most significant first, numberLength of them; with length 2 and number
        // 0x1234 the output is 0x12 then 0x34.
        for (int bitShift = 8*(numberLength-1); bitShift >= 0; bitShift -= 8) {
            int b = (int)(number >> bitShift) & 0xFF;
            encoder.putByte(b);
        }
    }

    /** Create instance this id will be the source for.
     * @param a  Transaction source ID
     * @param aSN Transaction Sequence Number
     */
    public static TransID create(ID a, long aSN) {
        // A length of 0 asks for the minimum length that fits the number.
        return TransID.create(a, aSN, 0);
    }

    /** Create instance with TransID with a given length.  The length may be expanded if we need to increase it.
     * @param a Transaction source ID
     * @param aSN Transaction sequence number
     * @param l Transaction source sequence number length in bytes
     */
    public static TransID create(ID a, long aSN, int l) {
        // A negative number has no leading zeros, so it always needs all 8 bytes.
        final int nnl = neededLength(aSN);
        if (a == null) {
            cfdp.client.Logger.log_e("TransID.create: null source.\n");
            return null;
        }
        if (l > TransID.MAX_TRANS_SEQ_NUM_LENGTH) {
            cfdp.client.Logger.log_e("TransID.create: requested length too large.\n");
            return null;
        }
        // A requested length is kept only when it is positive and can hold the number; otherwise
        // the minimum length is used.
        if (l > 0 && l >= nnl) {
            // use the requested length, if it's valid
        } else {
            // If length is specified, but isn't valid, we use the default.
            // If length isn't specified, we use the default.
            l = nnl;
        }

        return new TransID(a, aSN, l );
    }

    /** Compute the minimum required Sequence Number length, given the sequence
     * number.
     * @param s Sequence Number for the Transaction
     * @return Minimum required sequence number length, in bytes
     */
    static int neededLength (long s) {
        // A value with 40 leading zero bits needs 8 - 5 = 3 bytes; zero has 64 leading zeros and
        // would give 0, hence the floor of 1.
        int i = 8 - (Long.numberOfLeadingZeros(s) / 8);
        if (i < 1) i = 1;
        return i;
    }
}
