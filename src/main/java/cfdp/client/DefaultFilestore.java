/*
 * Gives the engine access to the local file system: opening files as DefaultFile, renaming with a
 * copy fallback, copying into possibly missing directories, creating temporary files, and
 * reporting sizes. Most operations also report whether the file system access worked to the shared
 * stat manager, so those counters track opens, copies and temp-file creation. Paths are used as
 * given, through getFile.
 */
package cfdp.client;

import cfdp.engine.File;
import cfdp.engine.Filestore;
import cfdp.engine.ampcs.FileUtil;
import cfdp.engine.ampcs.StatUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public
class DefaultFilestore implements Filestore
{

    /**
     * Returns null when the file cannot be opened, after logging and recording the failure;
     * callers must check for null.
     */
    @Override
    public File
    open(String name, String mode)
    {
        File file = null;
        try
        {
            file = new DefaultFile(name, mode);
            StatUtil.INSTANCE.getStatManager().filestoreAccessOk(true);
        }
        catch(IOException e)
        {
            cfdp.engine.Logger.log_w("DefaultFilestore: unable to open %s\n", name);
            StatUtil.INSTANCE.getStatManager().filestoreAccessOk(false);
        }
        return file;
    }

    java.io.File
    getFile(String path)
    {
        return new java.io.File(path);
    }

    String
    getPath(String child)
    {
        // Returns its argument unchanged.
        String path = child; // hook
        return path;
    }

    @Override
    public boolean
    rename(String current, String newname)
    {
        java.io.File from = getFile(current);
        java.io.File to = getFile(newname);
        boolean result = false;
        if (from.renameTo(to))
        {
            result = true;
        }
        else
        {
            // renameTo failed; fall back to copy and remove.
            result = copy(from, to);
            if (result) remove(current);
        }
        if (!result)
            cfdp.engine.Logger.log_w("DefaultFilestore: rename %s -> %s failed\n", current, newname);
        return result;
    } // rename

    @Override
    public boolean
    copy(String current, String newname)
    {
        java.io.File from = getFile(current);
        java.io.File to = getFile(newname);
        boolean result = copy(from, to);
        if (!result)
            cfdp.engine.Logger.log_w("DefaultFilestore: copy %s -> %s failed\n", current, newname);
        return result;
    }

    private boolean
    copy(java.io.File from, java.io.File to)
    {
        try
        {
            // Missing parent directories of the target are created first; if mkdirs fails the copy
            // returns false without updating the stat manager.
            if (to.toPath().getParent() != null && Files.notExists(to.toPath().getParent()))
            {
                if (!to.toPath().getParent().toFile().mkdirs())
                {
                    return false;
                }
            }

            // REPLACE_EXISTING lets the copy overwrite a target that already exists.
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);

            StatUtil.INSTANCE.getStatManager().filestoreAccessOk(true);

            return true;
        }
        catch(IOException ioe)
        {
            StatUtil.INSTANCE.getStatManager().filestoreAccessOk(false);

            return false;
        }
    } // copy

    @Override
    public boolean
    remove(String name)
    {
        java.io.File file = getFile(name);
        return file.delete();
    }

    /**
     * Creates an empty temporary file and returns its absolute path, or null on failure; the name
     * starts with "cfdp" and ends with "tmp".
     */
    @Override
    public String
    tmpnam()
    {
        try
        {
            java.io.File tempFileDirectory = null;
            // With no configured directory, tempFileDirectory stays null and createTempFile uses
            // the system default temporary directory.
            if (FileUtil.INSTANCE.getTemporaryFilesDirectory() != null)
            {
                tempFileDirectory = new java.io.File(FileUtil.INSTANCE.getTemporaryFilesDirectory());

                if (!tempFileDirectory.exists())
                {
                    if (!tempFileDirectory.mkdirs())
                    {
                        StatUtil.INSTANCE.getStatManager().filestoreAccessOk(false);

                        throw new IOException("mkdirs of " + tempFileDirectory.getAbsolutePath() + " failed");
                    }
                }
            }

            java.io.File file = java.io.File.createTempFile("cfdp", "tmp", tempFileDirectory);
            String path = file.getAbsolutePath();
            cfdp.engine.Logger.log_i("temp file is '%s'\n", path);

            StatUtil.INSTANCE.getStatManager().filestoreAccessOk(true);

            return path;
        }
        catch (IOException e)
        {
            cfdp.engine.Logger.log_w("DefaultFilestore: unable to create temporary file\n");

            StatUtil.INSTANCE.getStatManager().filestoreAccessOk(false);

            return null;
        }
    }

    @Override
    public long
    fileSize(String file_name)
    {
        java.io.File file = getFile(file_name);
        // File.length gives 0 for a missing file, so a missing file and an empty one look the same
        // here.
        return file.length();
    } // fileSize()

    @Override
    public boolean
    isFileSegmented(String file_name)
    {
        return false;
    } // isFileSegmented()

} // DefaultFilestore
