/*
 * Saves the engine's transactions to a directory and restores them from it. save writes state.dat
 * in a fixed order: a version string, Misc.state, the machine count, and each serialized Machine.
 * It copies open partial files next to state.dat, deletes any other regular files there, and
 * writes stat.dat only after the state was written. restore reads the same order back, checking
 * each object's type. It restores and reopens each machine's file, announces the machine and
 * appends it to the caller's list. The dir and machines fields are set at the start of each public
 * call and are used by the private helpers during that call.
 */
package cfdp.engine;

import cfdp.engine.ampcs.FileUtil;
import cfdp.engine.ampcs.StatUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

class Persist {
  /**
   * Compared with equals on restore, so any difference rejects the whole state file.
   */
  static final String VERSION = "2018.01.25";
  static final String STATE_NAME = "state.dat";
  static final String STATISTICS_NAME = "stat.dat";

  private String dir;
  private List<Machine> machines;

  boolean save(final String dir, final List<Machine> machines) {
    boolean success;

    this.dir = dir;
    this.machines = machines;

    if (Logger.ofInterest(Subject.PERSIST)) {
      Logger.log_d("saving to %s\n", dir);
    }

    final String path = dir + '/' + Persist.STATE_NAME;
    // The directory is created before the open. A failure shows up as a null file from the open.
    new java.io.File(dir).mkdirs();
    final File file = DefaultManager.filestore.open(path, "wb");
    if (file == null) {
      Logger.log_e("save: unable to open %s\n", path);
      return false;
    }

    success = false;
    final OutputStream outer = new StreamToFile(file);
    // The stream is closed whether or not writing succeeds. Any exception is logged and leaves
    // success false, which also skips saving statistics.
    try (final ObjectOutputStream oos = new ObjectOutputStream(outer)) {
      success = save(oos);
    } catch (final Exception ex) {
      Logger.log_e("save error: %s\n", ex);
    }

    if (success) {
      StatUtil.INSTANCE.getStatManager().save(dir + '/' + Persist.STATISTICS_NAME);
    }

    return success;

  }

  private boolean save(final ObjectOutputStream oos) throws IOException {
    oos.writeObject(Persist.VERSION);
    oos.writeObject(Misc.state);
    oos.writeInt(machines.size());
    // Every file name in this set survives the purge below, and all other regular files in dir are
    // deleted.
    final Set<String> neededTempFiles = new HashSet<>();
    neededTempFiles.add(Persist.STATE_NAME);
    neededTempFiles.add(Persist.STATISTICS_NAME);
    for (final Machine m : machines) {
      if (Logger.ofInterest(Subject.PERSIST)) {
        Logger.log_d("save: dest=%s trans=%s is_there_an_open_file=%b temp_file_name=%s " +
                     "file_transfer=%b delivery_code=%s nak=%s\n",
                     m.md.dest_file_name,
                     m.transID,
                     m.is_there_an_open_file,
                     m.temp_file_name,
                     m.md.file_transfer,
                     m.delivery_code,
		     m.nak);
      }
      // The open handle is put back after writeObject, so whatever preSave does to fp does not
      // outlast the save.
      final File tmp = m.fp;
      m.preSave();
      oos.writeObject(m);
      m.fp = tmp;
      savePartialFile(m, neededTempFiles);
    }
    //  Delete leftover, unused files.
    try (final Stream<Path> listStream = Files.list(Paths.get(dir))) {
      // Only regular files are candidates for deletion. A failed delete just logs a warning, but
      // an IOException from listing dir propagates and makes save return false.
      listStream.filter(entry -> Files.isRegularFile(entry)).forEach(p -> {
        if (!neededTempFiles.contains(p.getFileName().toString())) {
          try {
            Files.delete(p);
          } catch (final IOException ioe) {
            Logger.log_w("unable to purge unused partial file %s\n", p);
          }
        }
      });
    }

    // A failed partial-file copy is logged in savePartialFile but does not change this result.
    return true;
  }

  private boolean savePartialFile(final Machine m, final Set<String> neededTempFiles) {
    boolean ok = true;

    // Only machines with a non-empty temp name and an open file get a copy. The copy is stored
    // under the file's base name.
    if (m.temp_file_name != null && !m.temp_file_name.equals("") && m.is_there_an_open_file) {
      String temp_file_name = getFilename(m.temp_file_name);
      neededTempFiles.add(temp_file_name);
      final String dest_file = dir + '/' + temp_file_name;
      ok = DefaultManager.filestore.copy(m.temp_file_name, dest_file);
      if (!ok) {
        Logger.log_e("unable to save %s partial file %s\n", m.transID, m.temp_file_name);
      }
    }

    return ok;
  }

  public boolean restore(final String dir, final List<Machine> machines) {
    this.dir = dir;
    this.machines = machines;

    if (Logger.ofInterest(Subject.PERSIST)) {
      Logger.log_i("restore: restoring from %s\n", dir);
    }

    final String path = dir + '/' + Persist.STATE_NAME;
    final File file = DefaultManager.filestore.open(path, "rb");
    if (file == null) {
      Logger.log_w("restore: unable to open %s\n", path);
      return false;
    }

    // An unreadable, mismatched or wrongly typed stream is logged and gives false. Statistics are
    // restored only after a successful state read.
    try (final InputStream outer = new StreamFromFile(file)) {
      final ObjectInputStream ois = new ObjectInputStream(outer);
      final boolean result = restore(ois);
      if (result) {
        StatUtil.INSTANCE.getStatManager().restore(dir + '/' + Persist.STATISTICS_NAME);
      }
      return result;
    } catch (final IOException e) {
      Logger.log_e("restore error: %s\n", e);
    } catch (final ClassNotFoundException e) {
      Logger.log_e("restore error: %s\n", e);
    }
    return false;
  }

  private boolean restore(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
    Object o;
    int i;
    o = ois.readObject();
    if (!(o instanceof String)) {
      throw new IOException("invalid version, not String");
    } else if (!Persist.VERSION.equals(o)) {
      throw new IOException("version mismatch " + Persist.VERSION + " <> " + o);
    }

    o = ois.readObject();
    if (!(o instanceof Misc)) {
      throw new IOException("invalid Misc " + o);
    }
    Misc.restore((Misc) o);

    // An exception partway through this loop leaves the machines already added in the caller's
    // list.
    final int n = ois.readInt();
    if (Logger.ofInterest(Subject.PERSIST)) {
      Logger.log_i("restore: restoring %d transactions\n", n);
    }
    for (i = 0; i < n; i++) {
      o = ois.readObject();
      if (!(o instanceof Machine)) {
        throw new IOException("invalid Machine " + o);
      }
      final Machine m = (Machine) o;
      m.postRestore(DefaultManager.context);
      if (Logger.ofInterest(Subject.PERSIST)) {
        Logger.log_i("restoring TX=%s\n", m.transID);
      }

      // A machine whose file cannot be restored is dropped, and the remaining machines are still
      // read.
      if (!restorePartialFile(m)) {
        Logger.log_e("unable to restore file, discarding TX=%s\n", m.transID);
      } else {
        if (Logger.ofInterest(Subject.PERSIST)) {
          Logger.log_d("restore: dest=%s trans=%s is_there_an_open_file=%b temp_file_name=%s " +
                       "file_transfer=%b delivery_code=%s nak=%s\n",
                       m.md.dest_file_name,
                       m.transID,
                       m.is_there_an_open_file,
                       m.temp_file_name,
                       m.md.file_transfer,
                       m.delivery_code,
		       m.nak);
        }
        // The partner's PDU output is opened and the allocation indication is raised before the
        // machine joins the list.
        DefaultManager.Core.pdu_output_open(m.getPartnerID());
        DefaultManager.Core.indication(IndicationType.IND_MACHINE_ALLOCATED, m, null);
        machines.add(m);
      }
    }

    return true;
  }

  private boolean restorePartialFile(final Machine m) {
    boolean success = true;
    String file_to_open = null;
    String mode = null;
    boolean is_source_file_name = false;

    // With no temp name, the source file is reopened for reading. With a temp name and an open
    // file, the saved copy is first copied back over the temp path and then opened for writing. A
    // temp name without an open file opens nothing and returns true.
    if (m.temp_file_name == null || m.temp_file_name.isEmpty()) {
      mode = "r";
      file_to_open = m.md.source_file_name;
      is_source_file_name = true;
    } else if (m.is_there_an_open_file) {
      // If the delivery code is "data-complete," the partial file should have
      // already been renamed to the final destination filename.
      if (DeliveryCode.DATA_COMPLETE == m.delivery_code) {
        Logger.log_e("Data Complete AND there is an open file. This should not happen.\n");
      }

      mode = "w";
      file_to_open = m.temp_file_name;
      final String temp_file_name = getFilename(m.temp_file_name);
      final String src_file = dir + '/' + temp_file_name;
      success = DefaultManager.filestore.copy(src_file, m.temp_file_name);
    }
    // A file is opened only when the machine had one open before the save and any copy back
    // succeeded.
    if (file_to_open != null && m.is_there_an_open_file && success) {
      m.fp = DefaultManager.filestore.open((is_source_file_name)
                                           ? FileUtil.INSTANCE.getEffectiveSourceFilename(file_to_open)
                                           : file_to_open, mode);
      if (m.fp == null) {
        Logger.log_e("unable to open file (%s)\n", file_to_open);
        success = false;
      }
    }
    return success;
  }

  /**
   * Example: "a/b/part.tmp" gives "part.tmp", and a path with no '/' is returned unchanged.
   */
  private String getFilename(final String path) {
    final int p = path.lastIndexOf('/');
    if (p < 0) {
      return path;
    }
    return path.substring(p + 1);
  }
}
