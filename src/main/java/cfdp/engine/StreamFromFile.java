/*
 * Adapts a Filestore File to InputStream: both read forms go through file.read on a wrapped array,
 * and a result of zero or less is reported as end of stream (-1).
 */
package cfdp.engine;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream that reads from a Filestore's File; close closes the file.
 */
class StreamFromFile extends InputStream {
    private final File file;

    StreamFromFile(File file) {
        this.file = file;
    }

    @Override
    public int read() {
        byte[] b = new byte[1];
        // Masking with 0xFF yields 0..255, so a 0xFF byte isn't mistaken for the -1 end marker.
        return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        int n = file.read(ByteBuffer.wrap(b, off, len));
        return n <= 0 ? -1 : n;
    }

    @Override
    public void close() {
        file.close();
    }
}
