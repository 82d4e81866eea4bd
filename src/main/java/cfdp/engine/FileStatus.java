package cfdp.engine;

/**
 * The 2-bit file status of a Finished PDU; the ordinal is the code on the wire.
 */
public enum FileStatus {
    DISCARDED_DELIBERATELY,
    DISCARDED_BY_FILESTORE,
    RETAINED_IN_FILESTORE,
    UNREPORTED;

    static FileStatus valueOf(int i) {
        // i must be 0-3, the range of the 2-bit field.
        return FileStatus.values()[i];
    }
}
