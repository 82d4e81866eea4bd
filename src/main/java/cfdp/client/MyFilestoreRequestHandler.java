/*
 * Carries out filestore requests (create, delete, rename, append and replace files; create, remove
 * and deny directories) against files resolved through the default filestore, and turns each
 * outcome into a FilestoreResponse. The handle method first rejects any path that climbs above the
 * filestore root, then dispatches on the action to one handler per action. Each handler checks
 * existence and type with java.io.File, performs the change with File or java.nio.file.Files, and
 * maps any exception to a status and a short message. Every handler finishes through makeResponse,
 * so the message argument is attached only when one was set.
 */
package cfdp.client;

import cfdp.engine.FilestoreRequest;
import cfdp.engine.FilestoreRequestHandler;
import cfdp.engine.FilestoreResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Handles filestore requests against the default filestore.
 */
public class MyFilestoreRequestHandler implements FilestoreRequestHandler {

    final static int NAME_LIMIT = 80;

    /**
     * Used by getFile to turn request paths into filesystem paths; the handler keeps no other
     * state, so separate requests do not affect each other.
     */
    private final DefaultFilestore filestore;

    public MyFilestoreRequestHandler(DefaultFilestore filestore) {
        this.filestore = filestore;
    }

    @Override
    public FilestoreResponse handle(FilestoreRequest request) {
        FilestoreResponse response = null;
        // Both paths are checked before dispatch, so no handler touches the disk for a request
        // whose first or second path escapes. For actions that take one path, the second path is
        // expected to be null, which leavesFilestore accepts.
        if (leavesFilestore(request.getFirstPath()) || leavesFilestore(request.getSecondPath())) {
            Logger.log_w("MyFilestoreRequestHandler: path outside filestore for %s.\n", request.getAction());
            response = makeResponse(request, FilestoreResponse.Status.NOT_ALLOWED, "path outside filestore");
            Logger.log_i("MyFilestoreRequestHandler.handle: %s.\n", response);
            return response;
        }
        // Each case stores its handler's result in response. The default case leaves response
        // null, and that null is what handle logs and returns.
        switch (request.getAction()) {
            case CREATE_FILE:
                response = handleCreateFile(request);
                break;
            case DELETE_FILE:
                response = handleDeleteFile(request);
                break;
            case RENAME_FILE:
                response = handleRenameFile(request);
                break;
            case APPEND_FILE:
                response = handleAppendFile(request);
                break;
            case REPLACE_FILE:
                response = handleReplaceFile(request);
                break;
            case CREATE_DIR:
                response = handleCreateDir(request);
                break;
            case REMOVE_DIR:
                response = handleRemoveDir(request);
                break;
            case DENY_FILE:
                response = handleDenyFile(request);
                break;
            case DENY_DIR:
                response = handleDenyDir(request);
                break;
            default:
                Logger.log_w("MyFilestoreRequestHandler: unable to handle %s.\n", request.getAction());
                break;
        }
        Logger.log_i("MyFilestoreRequestHandler.handle: %s.\n", response);
        return response;
    }

    /**
     * Tracks directory depth across the path's segments, splitting on both forward and back
     * slashes. A ".." lowers the depth and "true" is returned as soon as the depth goes below
     * zero. Empty and "." segments leave the depth unchanged. For example, "a/../../b" gives
     * depths 1, 0, -1 and returns true, while "a/b/../c" gives 1, 2, 1, 2 and returns false. A
     * null path counts as staying inside.
     */
    private static boolean leavesFilestore(String name) {
        if (name == null) {
            return false;
        }
        int depth = 0;
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                if (--depth < 0) {
                    return true;
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                depth++;
            }
        }
        return false;
    }

    File getFile(String name) {
        return new File(filestore.getPath(name));
    }


    private FilestoreResponse handleCreateFile(FilestoreRequest request) {
        FilestoreResponse.Status status = null;
        String message = null;

        File file = getFile(request.getFirstPath());
        // Existence is tested first so that an existing file yields the "already exists" message
        // rather than going through createNewFile.
        if (file.exists()) {
            status = FilestoreResponse.Status.NOT_ALLOWED;
            message = "already exists";
        } else {
            try {
                file.createNewFile();
                status = FilestoreResponse.Status.SUCCESSFUL;

            } catch (IOException e) {
                status = FilestoreResponse.Status.NOT_ALLOWED;
                message = "i/o exception";
                Logger.log_e("handleCreateFile: exception creating %s: %s\n", file, e);
            }
        }
        return makeResponse(request, status, message);
    }

    private FilestoreResponse handleDeleteFile(FilestoreRequest request) {
        FilestoreResponse.Status status = null;
        String message = null;

        File file = getFile(request.getFirstPath());
        if (!file.exists()) {
            status = FilestoreResponse.Status.DOES_NOT_EXIST;
        } else {
            try {
                // Files.delete is used because it throws on failure, so a failed delete is
                // reported as NOT_ALLOWED with the exception logged, rather than passing silently.
                Files.delete(file.toPath());
                status = FilestoreResponse.Status.SUCCESSFUL;
            } catch (IOException e) {
                status = FilestoreResponse.Status.NOT_ALLOWED;
                message = "exception";
                Logger.log_e("handleDeleteFile: exception deleting %s: %s\n", file, e);
            }
        }
        return makeResponse(request, status, message);
    }

    private FilestoreResponse handleRenameFile(FilestoreRequest request) {
        FilestoreResponse.Status status = null;
        String message = null;

        File oldfile = getFile(request.getFirstPath());
        File newfile = getFile(request.getSecondPath());
        if (!oldfile.exists()) {
            status = FilestoreResponse.Status.DOES_NOT_EXIST;
        } else if (newfile.exists()) {
            status = FilestoreResponse.Status.ALREADY_EXISTS;
        } else {
            // renameTo reports failure only through its return value, so a refused rename yields
            // NOT_ALLOWED with no message.
            boolean ok = oldfile.renameTo(newfile);
            if (ok) {
                status = FilestoreResponse.Status.SUCCESSFUL;
            } else {
                status = FilestoreResponse.Status.NOT_ALLOWED;
            }
        }
        return makeResponse(request, status, message);
    }

    private FilestoreResponse handleAppendFile(FilestoreRequest request) {
        FilestoreResponse.Status status = null;
        String message = null;

        File first = getFile(request.getFirstPath());
        File second = getFile(request.getSecondPath());
        // The second file's contents are appended onto the first; the _2 statuses refer to the
        // second path.
        if (!first.exists()) {
            status = FilestoreResponse.Status.DOES_NOT_EXIST;
        } else if (!first.isFile()) {
            status = FilestoreResponse.Status.DOES_NOT_EXIST;
            message = "not a file";
        } else if (!second.exists()) {
            status = FilestoreResponse.Status.DOES_NOT_EXIST_2;
        } else if (!second.isFile()) {
            status = FilestoreResponse.Status.DOES_NOT_EXIST_2;
            message = "not a file";
        } else {
            byte[] buffer = new byte[1024];
            // APPEND without CREATE needs the first file to exist, which the checks above
            // guarantee. The output stream is opened before the input stream, and
            // try-with-resources closes both even when a read or write throws.
            try (OutputStream out = Files.newOutputStream(first.toPath(), StandardOpenOption.APPEND)) {
                try (InputStream in = Files.newInputStream(second.toPath())) {
                    int count;
                    // The buffer is copied in chunks of up to 1024 bytes. The loop exits on the
                    // first read that returns no more than zero, and the value of count at that
                    // point decides the status below.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    // A count of -1 means end of stream was reached, so every byte of the second
                    // file has been written.
                    if (count == -1) {
                        // all done
                        status = FilestoreResponse.Status.SUCCESSFUL;
                    } else if (count == 0) {
                        status = FilestoreResponse.Status.NOT_ALLOWED;
                        message = "empty read";
                        Logger.log_e("handleAppendFile: nothing available?!\n");
                    }
                }
            } catch (IOException e) {
                status = FilestoreResponse.Status.NOT_ALLOWED;
                message = "i/o exception";
                Logger.log_e("handleAppendFile: exception: %s\n", e);
            }
        }
        return makeResponse(request, status, message);
    }

    private FilestoreResponse handleReplaceFile(FilestoreRequest request) {
        FilestoreResponse.Status status = null;
        String message = null;

        File oldfile = getFile(request.getFirstPath());
        File newfile = getFile(request.getSecondPath());
        if (!oldfile.exists()) {
            status = FilestoreResponse.Status.DOES_NOT_EXIST;
        } else if (!newfile.exists()) {
            status = FilestoreResponse.Status.DOES_NOT_EXIST_2;
        } else {
            try {
                // The second path's contents overwrite the first path, which keeps its name, and
                // the second file is left in place. REPLACE_EXISTING is required because the first
                // file is known to exist; without it, Files.copy would throw.
                Files.copy(newfile.toPath(), oldfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                status = FilestoreResponse.Status.SUCCESSFUL;
            } catch (IOException e) {
                status = FilestoreResponse.Status.NOT_ALLOWED;
                message = "i/o exception";
                Logger.log_e("handleReplaceFile: exception: %s\n", e);
            }
        }
        return makeResponse(request, status, message);
    }

    private FilestoreResponse handleDenyFile(FilestoreRequest request) {
        FilestoreResponse.Status status = null;
        String message = null;

        File file = getFile(request.getFirstPath());
        // Denying a file that is already absent counts as success, so the request reaches the same
        // end state either way.
        if (!file.exists()) {
            status = FilestoreResponse.Status.SUCCESSFUL;
            message = "did not exist";
        } else if (file.isDirectory()) {
            status = FilestoreResponse.Status.NOT_ALLOWED;
            message = "path is a directory";
        } else {
            try {
                Files.delete(file.toPath());
                status = FilestoreResponse.Status.SUCCESSFUL;
                message = "deleted";
            } catch (IOException e) {
                status = FilestoreResponse.Status.NOT_ALLOWED;
                message = "i/o exception";
                Logger.log_e("handleDenyFile: exception deleting %s: %s\n", file, e);
            }
        }
        return makeResponse(request, status, message);
    }

    private FilestoreResponse handleCreateDir(FilestoreRequest request) {
        FilestoreResponse.Status status = null;
        String message = null;

        File file = getFile(request.getFirstPath());
        if (file.exists()) {
            status = FilestoreResponse.Status.NOT_ALLOWED;
            message = "already exists";
        } else {
            try {
                // createDirectory makes only the last path element, so a missing parent directory
                // raises IOException and the request reports CANNOT_BE_CREATED.
                Files.createDirectory(file.toPath());
                status = FilestoreResponse.Status.SUCCESSFUL;

            } catch (IOException e) {
                status = FilestoreResponse.Status.CANNOT_BE_CREATED;
                message = "i/o exception";
                Logger.log_e("handleCreateDir: exception creating %s: %s\n", file, e);
            }
        }
        return makeResponse(request, status, message);
    }

    private FilestoreResponse handleRemoveDir(FilestoreRequest request) {
        FilestoreResponse.Status status = null;
        String message = null;

        File file = getFile(request.getFirstPath());
        if (!file.exists()) {
            status = FilestoreResponse.Status.DOES_NOT_EXIST;
        } else if (!file.isDirectory()) {
            status = FilestoreResponse.Status.NOT_ALLOWED;
            message = "exists but not a directory";
        } else {
            try {
                // Files.delete removes only an empty directory, and its contents are never deleted
                // recursively.
                Files.delete(file.toPath());
                status = FilestoreResponse.Status.SUCCESSFUL;
                message = "deleted";
            } catch (DirectoryNotEmptyException e) {
                status = FilestoreResponse.Status.NOT_ALLOWED;
                message = "not empty";
                Logger.log_e("handleRemoveDir: exception deleting %s: not empty\n", file);
            } catch (IOException e) {
                status = FilestoreResponse.Status.NOT_ALLOWED;
                message = "i/o exception";
                Logger.log_e("handleRemoveDir: exception deleting %s: %s\n", file, e);
            }
        }
        return makeResponse(request, status, message);
    }

    private FilestoreResponse handleDenyDir(FilestoreRequest request) {
        FilestoreResponse.Status status = null;
        String message = null;

        File file = getFile(request.getFirstPath());
        // Like DENY_FILE, a path that is already missing counts as SUCCESSFUL. Unlike REMOVE_DIR,
        // which reports DOES_NOT_EXIST in that case.
        if (!file.exists()) {
            status = FilestoreResponse.Status.SUCCESSFUL;
            message = "did not exist";
        } else if (!file.isDirectory()) {
            status = FilestoreResponse.Status.NOT_ALLOWED;
            message = "exists but not a directory";
        } else {
            try {
                Files.delete(file.toPath());
                status = FilestoreResponse.Status.SUCCESSFUL;
                message = "deleted";
            } catch (DirectoryNotEmptyException e) {
                status = FilestoreResponse.Status.NOT_ALLOWED;
                message = "directory not empty";
                Logger.log_e("handleDenyDir: exception deleting %s: directory not empty\n", file);
            } catch (IOException e) {
                status = FilestoreResponse.Status.NOT_ALLOWED;
                message = "i/o exception";
                Logger.log_e("handleDenyDir: exception deleting %s: %s\n", file, e);
            }
        }
        return makeResponse(request, status, message);
    }

    /**
     * Picks the request's makeResponse overload based on whether a message was set. Every handler
     * sends its result through here, so a null message never reaches the two-argument form.
     */
    FilestoreResponse makeResponse(FilestoreRequest request, FilestoreResponse.Status status, String message) {
        FilestoreResponse response;
        if (message != null) {
            response = request.makeResponse(status, message);
        } else {
            response = request.makeResponse(status);
        }
        return response;
    }

}
