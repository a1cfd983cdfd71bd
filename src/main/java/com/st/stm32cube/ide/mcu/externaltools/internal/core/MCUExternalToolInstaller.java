/*
 * Installs an external tool from a file into a destination folder, choosing the method by the
 * file's suffix. A tar-bz2 archive is unpacked by the system tar command (outside Windows only), a
 * zip is unpacked in-process, and a script is run with arguments inside the folder. install
 * creates the folder, schedules one background Job for the chosen path and returns at once, so
 * success or failure is known only from the Job's status; only an unsupported suffix fails
 * synchronously. On success the two archive paths write a .version marker, while a non-zero tar
 * exit, a failed move or any zip error deletes the folder. Process output and messages go to
 * logger stubs whose methods discard everything.
 */
package com.st.stm32cube.ide.mcu.externaltools.internal.core;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.utils.MCUUtilsPlugin;
import com.st.stm32cube.common.utils.files.FileUtils;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.internal.MCUExternalToolsMessages;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.IMCUExternalToolInstaller;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Provides a mechanism to extract archive files and create a version file
 */
public class MCUExternalToolInstaller implements IMCUExternalToolInstaller {

  /**
   * Supplies message streams; each call to newMessageStream returns a new
   * HeadlessLoggerStreamStub.
   */
  private class HeadlessLoggerStub {
    public HeadlessLoggerStreamStub newMessageStream() {
      return new HeadlessLoggerStreamStub();
    }

  }

  /**
   * A message stream whose close, println and print do nothing, so tar's listing, extracted file
   * names and error notes sent to it are dropped.
   */
  private class HeadlessLoggerStreamStub {
    public void close() throws IOException {}

    public void println(String string) {}

    public void print(String string) {}

  }

  public MCUExternalToolInstaller() {}

  @Override
  public void install(final File archive, final File dest, final String name, final String[] args)
      throws IllegalArgumentException {
    // Captured by every Job below; each one writes through its own new stream taken from this
    // object.
    final HeadlessLoggerStub logger = findLogger(String.format(MCUExternalToolsMessages.installationLog, name));

    // Made first because the tar branch lists dest's parent and counts dest among the old
    // siblings, the zip branch writes entries under it, and the script branch uses it as working
    // directory, which ProcessBuilder.start needs to exist.
    dest.mkdirs();

    if (archive.getName().endsWith(MCUExternalToolsConstants.ARCHIVE_TYPE_TAR_BZ2)) {
      // On Windows this branch schedules nothing and install returns normally, so no content or
      // version file follows.
      if (!Platform.getOS().endsWith(Platform.OS_WIN32)) {
        // tar unpacks the bzip2 archive into dest's parent, not into dest; -v lists each member,
        // and the stream reader drains that listing.
        final String cmd[] = new String[] { "tar", "-jxvf", archive.getAbsolutePath(), "-C", dest.getParent() };

        // Runs off the caller's thread; all the tar work, from extraction to the version file,
        // happens inside run.
        Job job = new Job(MCUExternalToolsMessages.initGccToolchain) {
          @Override
          protected IStatus run(IProgressMonitor monitor) {
            monitor.beginTask(String.format(MCUExternalToolsMessages.installingTool, name), IProgressMonitor.UNKNOWN);
            // The folders beside dest before tar runs, so the one tar creates can be told apart.
            final List<String> siblings = Arrays.asList(dest.getParentFile().list());

            try {
              ProcessBuilder pb = new ProcessBuilder(cmd);
              // Merges stderr into stdout so a single reader thread drains everything and the
              // process cannot block on an unread pipe.
              pb.redirectErrorStream(true);
              Process process = pb.start();
              if (logger != null) {
                startStreamReader(logger, process);
              }
              // Blocks the job until tar exits while the reader thread keeps consuming output.
              process.waitFor();

              monitor.done();

              // A non-zero exit, for example 2, removes dest and returns an ERROR whose text
              // carries that code; no version file is written.
              if (process.exitValue() != 0) {
                try {
                  MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(),
                      "Deleting " + dest.getAbsolutePath());
                  FileUtils.delete(dest.toPath());
                } catch (IOException e) {
                  MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
                }
                HeadlessLoggerStreamStub out = null;
                if (logger != null) {
                  out = logger.newMessageStream();
                  out.println(String.format(MCUExternalToolsMessages.logError, name));
                  try {
                    out.close();
                  } catch (IOException e) {
                    MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
                  }
                }
                // The new Throwable gives the status a stack trace pointing here, since tar itself
                // raised no exception.
                return new Status(IStatus.ERROR, MCUExternalToolsPlugin.PLUGIN_ID,
                    String.format("Failed to extract '%s' to '%s' (tar returned '%d')", archive.getAbsolutePath(),
                        dest.getAbsolutePath(), process.exitValue()),
                    new Throwable());
              }
            } catch (Exception e) {
              // Reached when tar cannot be started or waitFor is interrupted; unlike a non-zero
              // exit, dest is left in place here.
              MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
              return new Status(IStatus.ERROR, MCUExternalToolsPlugin.PLUGIN_ID, String.format(
                  "Failed to extract '%s' to '%s'", archive.getAbsolutePath(), dest.getAbsolutePath()), e);
            }

            // Picks up only the folders that tar created beside dest.
            File[] childDirs = dest.getParentFile().listFiles(new FileFilter() {
              @Override
              public boolean accept(File pathname) {
                // Example: siblings were [a, dest]; after tar the parent holds a, dest and
                // tool-1.0, so only tool-1.0 is accepted. Plain files are skipped, and dest never
                // counts because it was listed before tar ran.
                if (pathname.isDirectory() && !siblings.contains(pathname.getName())) {
                  return true;
                }
                return false;
              }
            });

            // move the single extracted directory to the destination
            if ((childDirs != null) && (childDirs.length == 1)) {
              // With zero or several new folders nothing is moved and dest stays as mkdirs created
              // it.
              try {
                // REPLACE_EXISTING lets the move replace the empty dest made by mkdirs; if dest
                // already holds files the move throws, and the catch below deletes dest.
                Files.move(childDirs[0].toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
              } catch (IOException e) {
                MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
                try {
                  MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(),
                      "Deleting " + dest.getAbsolutePath());
                  FileUtils.delete(dest.toPath());
                } catch (IOException e1) {
                  MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e1);
                }
                HeadlessLoggerStreamStub out = null;
                if (logger != null) {
                  out = logger.newMessageStream();
                  out.println(String.format(MCUExternalToolsMessages.logError, name));
                  try {
                    out.close();
                  } catch (IOException e1) {
                    MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e1);
                  }
                }
                return new Status(IStatus.ERROR, MCUExternalToolsPlugin.PLUGIN_ID,
                    String.format("Failed to rename '%s' to '%s'", childDirs[0].getAbsolutePath(), dest.getAbsolutePath()),
                    e);
              }
            }
            // Reached after tar exited with 0 and any needed move worked; it overwrites an older
            // .version in dest.
            createVersionFile(dest, archive);
            closeLogger(logger);
            return Status.OK_STATUS;
          }

          @Override
          public boolean belongsTo(Object family) {
            // Puts the job in JOB_FAMILY so callers can wait for or cancel all install jobs
            // together through the job manager.
            return MCUExternalToolsConstants.JOB_FAMILY.equals(family);
          }
        };
        // Marked as a user job so its progress can be shown, except in a non-intrusive runtime.
        job.setUser(!MCUUtilsPlugin.isNonIntrusiveRuntime());
        job.schedule();
      }
    } else if (archive.getName().endsWith(MCUExternalToolsConstants.ARCHIVE_TYPE_ZIP)) {
      Job job = new Job(MCUExternalToolsMessages.initGccToolchain) {

        @Override
        protected IStatus run(IProgressMonitor monitor) {

          HeadlessLoggerStreamStub out = null;
          if (logger != null) {
            out = logger.newMessageStream();
          }
          boolean gotException = false;

          // Total work is the archive size in bytes, cast to int; each entry then reports its
          // compressed size, so the sum comes close to that total.
          monitor.beginTask(String.format(MCUExternalToolsMessages.installingTool, name), (int) archive.length());
          // try-with-resources closes the zip stream on every exit path, including the exception
          // thrown for an outside entry.
          try (ZipInputStream zis = new ZipInputStream(new FileInputStream(archive))) {
            // Canonical paths resolve .. and symbolic links, so the check below sees where an
            // entry really lands.
            String destCanonicalPath = dest.getCanonicalPath();
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {
              byte[] buffer = new byte[1024];
              String fileName = ze.getName();
              File newFile = new File(dest, fileName);
              String newFileCanonicalPath = newFile.getCanonicalPath();
              // Accepts dest itself or a path under dest plus a separator; the separator keeps a
              // sibling such as /opt/tool2 from passing for dest /opt/tool, and an entry named
              // ../x resolves outside and aborts the whole extraction.
              if (!newFileCanonicalPath.equals(destCanonicalPath)
                  && !newFileCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
                throw new IOException(
                    String.format("Entry '%s' is outside of '%s'", fileName, dest.getAbsolutePath()));
              }

              // A file entry needs its folder to exist already, from an earlier directory entry;
              // otherwise FileOutputStream throws and the extraction counts as failed.
              if (!ze.isDirectory()) {
                if (out != null) {
                  out.println(fileName);
                }
                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                  int len;
                  // read returns -1 at the end of the current entry, which ends the copy; each
                  // write uses only the len bytes just filled.
                  while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                  }
                }
                zis.closeEntry();
              } else {
                // mkdir creates one level only, so a parent folder entry must come before its
                // children.
                newFile.mkdir();
              }
              monitor.worked((int) ze.getCompressedSize());
              ze = zis.getNextEntry();
            }

          } catch (Exception e) {
            // Any failure, the outside-entry check included, is only recorded here so that cleanup
            // runs after the monitor is finished.
            gotException = true;
            MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
          }
          monitor.done();

          if (gotException) {
            try {
              // Removes the partly extracted content and dest itself before the ERROR is returned.
              FileUtils.delete(dest.toPath());
            } catch (IOException e) {
              MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
            }
            if (out != null) {
              out.println(String.format(MCUExternalToolsMessages.logError, name));
              try {
                out.close();
              } catch (IOException e) {
                MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
              }
            }
            return new Status(IStatus.ERROR, MCUExternalToolsPlugin.PLUGIN_ID,
                String.format("Failed to extract '%s' to '%s'", archive.getAbsolutePath(), dest.getAbsolutePath()));
          }

          // Reached only when every entry was extracted without an exception.
          createVersionFile(dest, archive);

          closeLogger(logger);

          if (out != null) {
            try {
              out.close();
            } catch (IOException e) {
              MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
            }
          }

          return Status.OK_STATUS;
        }

        @Override
        public boolean belongsTo(Object family) {
          return MCUExternalToolsConstants.JOB_FAMILY.equals(family);
        }
      };
      job.setUser(!MCUUtilsPlugin.isNonIntrusiveRuntime());
      job.schedule();
    } else if (archive.getName().endsWith(MCUExternalToolsConstants.SCRIPT_TYPE)) {

      Job job = new Job(MCUExternalToolsMessages.initOpenSdk) {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
          boolean gotException = false;
          monitor.beginTask(String.format(MCUExternalToolsMessages.installingTool, name), IProgressMonitor.UNKNOWN);

          try {

            // The file itself is the program to run, so it must be executable on this system; its
            // absolute path comes first and the arguments follow in order.
            ProcessBuilder pb = new ProcessBuilder(archive.getAbsolutePath());
            // A null args array runs the script with no arguments.
            if (args != null) {
              for (String arg : args) {
                // Each $INTERNAL_DIR in an argument is replaced by dest's absolute path, quoted so
                // that a $ or \ in the path is kept as it is.
                pb.command().add(arg.replaceAll(MCUExternalToolsConstants.VAR_INTERNAL_DIR,
                    Matcher.quoteReplacement(dest.getAbsolutePath())));
              }
            }
            // dest is the working directory, so relative paths used by the script resolve inside
            // it.
            pb.directory(dest);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            if (logger != null) {
              startStreamReader(logger, process);
            }
            process.waitFor();
            monitor.done();
            // A non-zero exit returns ERROR with the code; unlike the archive paths, dest is
            // neither deleted nor given a .version file, and closeLogger is not called.
            if (process.exitValue() != 0) {
              return new Status(IStatus.ERROR, MCUExternalToolsPlugin.PLUGIN_ID,
                  String.format("Failed to run '%s' into '%s' (exec returned '%d')", archive.getAbsolutePath(),
                      dest.getAbsolutePath(), process.exitValue()),
                  new Throwable());

            }

          } catch (Exception e) {
            // Start failures or an interrupted wait end here and yield an ERROR without an exit
            // code.
            gotException = true;
            MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
          }

          if (gotException) {
            return new Status(IStatus.ERROR, MCUExternalToolsPlugin.PLUGIN_ID,
                String.format("Failed to run '%s' into '%s'", archive.getAbsolutePath(), dest.getAbsolutePath()));
          }
          closeLogger(logger);

          return Status.OK_STATUS;
        }

        @Override
        public boolean belongsTo(Object family) {
          return MCUExternalToolsConstants.JOB_FAMILY.equals(family);
        }
      };
      job.setUser(!MCUUtilsPlugin.isNonIntrusiveRuntime());
      job.schedule();
    } else {
      // Any other suffix fails at once, before any job is scheduled, though dest has already been
      // created by mkdirs.
      String msg = String.format("The file format for '%s' is not supported.", archive.getName());
      MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(), msg);
      throw new IllegalArgumentException(msg);
    }
  }

  /**
   * Creates a version file
   *
   * @param dest The destination of the archive file
   * @param archive The extracted archive file
   */
  private void createVersionFile(final File dest, File archive) {
    // Records the archive name and the absolute dest path; no version number is read from the
    // archive.
    String version = String.format("Extracted '%s' archive into '%s'", archive.getName(), dest.getAbsolutePath());
    BufferedWriter versionWriter = null;
    // Errors are logged, not thrown, so a .version that cannot be written never fails the install
    // job.
    try {
      // false truncates an existing .version instead of appending to it.
      versionWriter = new BufferedWriter(new FileWriter(new File(dest, ".version"), false));
      versionWriter.write(version);

    } catch (FileNotFoundException e) {
      MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
    } catch (IOException e) {
      MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
    } finally {
      // Closing flushes the BufferedWriter; without it the text could stay in memory and never
      // reach the file.
      if (versionWriter != null) {
        try {
          versionWriter.close();
        } catch (IOException e) {
          MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
        }
      }
    }
  }

  /**
   * Creates a logger for the given name.
   */
  private HeadlessLoggerStub findLogger(String name) {
    // Returns a new stub on each call; the name is not kept.
    return new HeadlessLoggerStub();
  }

  private void closeLogger(final HeadlessLoggerStub logger) {
    // A null logger means there is nothing to close.
    if (logger == null) {
      return;
    }

    // The closer prints the auto-close note, then keeps its job running for 60 s before it
    // finishes with OK.
    Job j = new Job("ExternalTools Logger Closer") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        HeadlessLoggerStreamStub out = logger.newMessageStream();
        out.print(MCUExternalToolsMessages.logAutoClose);
        try {
          // An interruption cuts the wait short and is logged; the job still returns OK.
          Thread.sleep(60000);
        } catch (InterruptedException e) {
          MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
        }
        return Status.OK_STATUS;
      }
    };

    // A system job is kept out of the user's progress views, and schedule(2000) starts it two
    // seconds after this call rather than at once.
    j.setSystem(true);
    j.schedule(2000);

  }

  /**
   * Forwards the output of a process to the logger
   *
   * @param logger A valid logger to use
   * @param process A valid process to read from
   */
  private void startStreamReader(final HeadlessLoggerStub logger, final Process process) {
    // Runs on a plain thread, not a Job, and ends when the process closes its output, because
    // readLine then returns null.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        BufferedReader r = new BufferedReader(
            new InputStreamReader(process.getInputStream()));
        String line = null;
        HeadlessLoggerStreamStub out = logger.newMessageStream();
        try {
          while ((line = r.readLine()) != null) {
            out.println(line);
            Thread.yield();
          }
        } catch (Exception e) {
          MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
        } finally {
          try {
            if (out != null) {
              out.close();
            }
          } catch (IOException e) {
            MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
          }
        }
      }
    }, MCUExternalToolsConstants.LOGGER_ID);
    t.start();
  }
}
