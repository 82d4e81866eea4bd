package cfdp.engine;

/**
 * Checksum algorithms for the EOF PDU.
 */
public enum ChecksumAlgorithm {
    /**
     * The standard's modular checksum: the file is read as 4-byte big-endian words aligned on
     * offset 0 (the last one padded with zeros) and the words are added modulo 2^32.
     */
    CFDP;

    /**
     * Adds the bytes found at the given file offset into the running checksum.
     */
    int update(int checksum, long offset, byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            // The shift comes from the file offset, not the buffer index, so a read may start
            // mid-word: offset 6 lands in bits 15-8. Overflow wraps, giving the modulo 2^32.
            checksum += (buffer[i] & 0xFF) << (24 - 8 * (int) ((offset + i) & 3));
        }
        return checksum;
    }
}
