/*
 * Adapts a NIO FileChannel to the engine's File interface, turning I/O failures into logged
 * sentinel results (-1, false or 0) instead of exceptions, except in write, which rethrows. One
 * channel position is shared by seek, tell, read, write and eof, so each call moves or reads the
 * same cursor.
 */
package cfdp.client;

import cfdp.engine.File;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class DefaultFile implements File
{
    private final String name;
    private FileChannel channel;

    /**
     * Mode letters are checked independently: 'r' adds READ, 'w' adds CREATE and WRITE, and "rw"
     * gives all three; 'w' does not truncate, so writing into a longer existing file leaves its
     * old tail in place.
     */
    public DefaultFile(String abspath, String mode) throws IOException
    {
        Path path = (new java.io.File(abspath)).toPath();

        name = abspath;

        // Convert mode string to the proper flags.
        List<OpenOption> options = new ArrayList<OpenOption>(3);
        if (mode.contains("r")) options.add(StandardOpenOption.READ);
        if (mode.contains("w"))
        {
            options.add(StandardOpenOption.CREATE);
            options.add(StandardOpenOption.WRITE);
        }

        channel = FileChannel.open(path, options.toArray(new OpenOption[1]));
    } // ctor

    @Override
    public long size()
    {
        // -1 signals that the size could not be read.
        long size = -1;
        try
        {
            size = channel.size();
        }
        catch (IOException e)
        {
            Logger.log_e("DefaultFile.size: exception %s\n", e);
        }
        return size;
    } // size

    @Override
    public boolean seek(long offset)
    {
        boolean result = false;
        try
        {
            channel.position(offset);
            result = true;
        }
        catch (IOException e)
        {
            Logger.log_e("DefaultFile.seek: unable to seek in %s to %d\n",
                name, offset);
        }
        return result;
    }

    @Override
    public long tell()
    {
        long p = -1;
        try
        {
            p = channel.position();
        }
        catch (IOException e)
        {
            Logger.log_e("DefaultFile.tell: exception %s\n", e);
        }
        return p;
    }

    /**
     * Returns the number of bytes placed in bb; end of file is reported as 0 rather than -1, and
     * -1 only comes from an IOException.
     */
    @Override
    public int read(ByteBuffer bb)
    {
        int result = -1;
        try
        {
            result = channel.read(bb);
            if (result < 0)
            {
                // Convert EOF to a zero-byte read.
                return 0;
            }
            else if (result == 0)
            {
                Logger.log_w("DefaultFile.read: read 0?!");
            }
        }
        catch (IOException e)
        {
            Logger.log_e("DefaultFile.read: exception %s\n", e);
        }
        return result;
    }

    @Override
    public int write(ByteBuffer bb) throws IOException
    {
        // An empty buffer returns 0 without touching the channel.
        if (!bb.hasRemaining()) return 0;
        int result = -1;
        try
        {
            result = channel.write(bb);
            if (result < 0)
            {
                // Report a negative count as a zero byte write.
                return 0;
            }
            else if (result == 0)
            {
                Logger.log_w("DefaultFile.write: wrote 0?!\n");
            }
        }
        catch (IOException e)
        {
            /*
             * An interrupted thread only gets a debug record; any other
             * I/O failure is logged as an error.  Either way it is rethrown.
             */
            if (Thread.currentThread().isInterrupted())
                Logger.log_d("DefaultFile.write: (thread is interrupted) )exception %s\n", e);
            else
                Logger.log_e("DefaultFile.write: exception %s\n", e);
            // The exception is logged, then rethrown so the caller sees the failure.
            throw e;
        }
        return result;
    }

    @Override
    public boolean eof()
    {
        boolean eof = false;
        try
        {
            // True only when the cursor sits exactly at the current size; an I/O error reports
            // false.
            eof = (channel.position() == channel.size());
        }
        catch (IOException e)
        {
            Logger.log_e("DefaultFile.eof: exception %s\n", e);
        }
        return eof;
    }

    @Override
    public boolean close()
    {
        boolean result = false;
        try
        {
            channel.close();
            // After a successful close the channel is null, so close must be the last call made on
            // this object.
            channel = null;
            result = true;
        }
        catch (IOException e)
        {
            Logger.log_e("DefaultFile.close: exception %s\n", e);
        }
        return result;
    }
}
