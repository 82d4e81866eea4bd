package cfdp.engine;

/**
 * The files the engine reads and writes.
 */
public interface Filestore {
    /**
     * Opens a file; mode holds "r" and/or "w". Returns null when it cannot be opened.
     */
    File open(String name, String mode);

    boolean remove(String name);

    boolean rename(String current, String newname);

    boolean copy(String current, String newname);

    long fileSize(String file_name);

    /**
     * The name of a new temporary file, or null.
     */
    String tmpnam();

    boolean isFileSegmented(String file_name);
}
