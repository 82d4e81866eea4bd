/*
 * Adapts a Filestore File to OutputStream; each write wraps the caller's bytes in a ByteBuffer and
 * hands them to file.write until all are taken.
 */
package cfdp.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An OutputStream that writes to a Filestore's File; close closes the file.
 */
class StreamToFile extends OutputStream {
    private final File file;

    StreamToFile(File file) {
        this.file = file;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b, off, len);
        // Loops because one file.write may take only part of the buffer; a result of zero or less
        // throws rather than looping forever.
        while (bb.hasRemaining())
            if (file.write(bb) <= 0)
                throw new IOException("unable to write");
    }

    @Override
    public void close() {
        file.close();
    }
}
