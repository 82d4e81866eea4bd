package cfdp.engine;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An open file of a Filestore.
 */
public interface File {
    long size();

    boolean seek(long offset);

    long tell();

    /**
     * Returns the number of bytes read, 0 at the end of the file, or -1 for an error.
     */
    int read(ByteBuffer bb);

    /**
     * Unlike read, write reports failure by throwing.
     */
    int write(ByteBuffer bb) throws IOException;

    boolean eof();

    boolean close();
}
