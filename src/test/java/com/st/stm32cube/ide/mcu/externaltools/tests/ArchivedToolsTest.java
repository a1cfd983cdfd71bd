/*
 * Tests the built-in installer on archived tools. startRuntime writes six contributor bundles,
 * each with Tool_* elements and the archives or scripts they name, then starts one runtime for all
 * tests. Each test asks the plug-in for a location, which starts unpacking into a folder named
 * after the tool kind, not the archive. It then joins the installation jobs and checks the
 * unpacked files, the .version marker and what must not exist. Tests share the static folders and
 * the runtime, so each waits through joinInstallations rather than relying on test order.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Archived tools are unpacked on first use, by the built-in installer. */
public class ArchivedToolsTest extends EclipseRuntime {

  /**
   * The tar test expects TAR_FILES + 1 entries in bin: these generated files plus openocd.
   */
  private static final int TAR_FILES = 5000;

  /** A blocked installation job hangs every later join. */
  @Rule
  public Timeout timeout = Timeout.seconds(60);

  /**
   * The tools folders of the six contributor bundles, kept so tests can check what appears beside
   * each archive.
   */
  private static File zipTools, tarTools, shTools, installedTools, slipTools, corruptTools;

  @BeforeClass
  public static void startRuntime() throws Exception {
    // raw.gdb has install='false', so its archive path is returned unchanged; rar.flasher names a
    // format the installer refuses.
    File zipBundle = contributor(temp.newFolder("zip"), "test.zip",
        "<Tool_GdbServer identifier='zip.gdb' name='zipped' resource='tools/gdbserver.zip'/>"
            + "<Tool_GdbServer identifier='raw.gdb' name='raw' resource='tools/raw.zip' install='false'/>"
            + "<Tool_Flasher identifier='rar.flasher' name='rar' resource='tools/flasher.rar'/>"
            + "<Tool_Compiler identifier='zip.gcc' name='zipped gcc' resource='tools/gcc.zip'/>");
    zipTools = new File(zipBundle, "tools");
    zip(new File(zipTools, "gcc.zip"), "bin/", "bin/gcc");
    zip(new File(zipTools, "gdbserver.zip"), "bin/", "bin/openocd", "scripts/", "scripts/board.cfg");
    zip(new File(zipTools, "raw.zip"), "raw");
    // Not a real archive: only the .rar extension matters, since resolving it must fail before any
    // unpacking.
    Files.writeString(new File(zipTools, "flasher.rar").toPath(), "rar");

    File tarBundle = contributor(temp.newFolder("tar"), "test.tar",
        "<Tool_GdbServer identifier='tar.gdb' name='tarred' resource='tools/gdbserver.tar.bz2'/>");
    tarTools = new File(tarBundle, "tools");
    new File(tarTools, "other").mkdirs();
    // Creates source/openocd/bin; tar runs from source, so the archive's top entry is openocd,
    // which must end up moved onto the gdbserver folder.
    File source = temp.newFolder("source", "openocd", "bin");
    Files.writeString(new File(source, "openocd").toPath(), "openocd");
    for (int i = 0; i < TAR_FILES; i++) {
      Files.writeString(new File(source, "file" + i).toPath(), "" + i);
    }
    // Needs a tar with bzip2 support on the PATH; a nonzero exit fails the setup through run's
    // assertion.
    run(source.getParentFile().getParentFile(), "tar", "-cjf",
        new File(tarTools, "gdbserver.tar.bz2").getAbsolutePath(), "openocd");

    // install.sh gets $INTERNAL_DIR as its argument and is made executable; gdbserver.sh stays
    // non-executable, so its installation must end in error.
    File shBundle = contributor(temp.newFolder("sh"), "test.sh",
        "<Tool_OpenSDK identifier='sh.opensdk' name='opensdk' resource='tools/install.sh' args='$INTERNAL_DIR'/>"
            + "<Tool_GdbServer identifier='sh.gdb' name='not executable' resource='tools/gdbserver.sh'/>");
    shTools = new File(shBundle, "tools");
    shTools.mkdirs();
    Files.writeString(new File(shTools, "gdbserver.sh").toPath(), "#!/bin/sh\n");
    File script = new File(shTools, "install.sh");
    // The script writes its working directory and first argument into the folder it is given; the
    // test expects both to be the opensdk folder.
    Files.writeString(script.toPath(), "#!/bin/sh\necho \"$(pwd) $1\" > \"$1/installed\"\n");
    script.setExecutable(true);

    File installedBundle = contributor(temp.newFolder("installed"), "test.installed",
        "<Tool_GdbServer identifier='installed.gdb' name='installed' resource='tools/gdbserver.zip'/>");
    installedTools = new File(installedBundle, "tools");
    // The target folder already exists with one file, so nothing may be unpacked into it.
    new File(installedTools, "gdbserver").mkdirs();
    Files.writeString(new File(installedTools, "gdbserver/present").toPath(), "present");
    zip(new File(installedTools, "gdbserver.zip"), "unpacked");

    File slipBundle = contributor(temp.newFolder("slip"), "test.slip",
        "<Tool_GdbServer identifier='slip.gdb' name='slip' resource='tools/gdbserver.zip'/>");
    slipTools = new File(slipBundle, "tools");
    // The entry ../outside points outside the target; the test expects neither the target nor a
    // sibling outside to appear.
    zip(new File(slipTools, "gdbserver.zip"), "inside", "../outside");

    File corruptBundle = contributor(temp.newFolder("corrupt"), "test.corrupt",
        "<Tool_GdbServer identifier='corrupt.gdb' name='corrupt' resource='tools/gdbserver.tar.bz2'/>");
    corruptTools = new File(corruptBundle, "tools");
    corruptTools.mkdirs();
    // Plain text under a .tar.bz2 name, so decompression fails inside the job.
    Files.writeString(new File(corruptTools, "gdbserver.tar.bz2").toPath(), "no bzip2 data");

    start(zipBundle, tarBundle, shBundle,
        installedBundle, slipBundle, corruptBundle);
  }

  /** Writes a zip: names ending in '/' are folders, the others files holding their name. */
  static void zip(File archive, String... names) throws IOException {
    archive.getParentFile().mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        // A file's bytes are its own name, e.g. bin/openocd holds the text "bin/openocd", so tests
        // can read it back and compare.
        if (!name.endsWith("/")) {
          zip.write(name.getBytes());
        }
        zip.closeEntry();
      }
    }
  }

  private static void run(File directory, String... command) throws Exception {
    // inheritIO shows the child's output in the test console; waitFor blocks until exit, and any
    // code but 0 fails.
    assertEquals(0, new ProcessBuilder(command).directory(directory).inheritIO().start().waitFor());
  }

  @Test
  public void zipIsUnpackedIntoGdbServerFolder() throws Exception {
    File gdbserver = new File(zipTools, "gdbserver");
    // The location is returned before unpacking ends; joinInstallations waits so the files exist
    // before they are checked.
    assertEquals(new File(gdbserver, "bin").getAbsolutePath(), plugin("getGdbServerLocation", "zip.gdb"));
    joinInstallations();
    assertEquals("bin/openocd", Files.readString(new File(gdbserver, "bin/openocd").toPath()));
    assertTrue(new File(gdbserver, "scripts/board.cfg").isFile());
    assertTrue(new File(gdbserver, ".version").isFile());

    File compiler = new File(zipTools, "compiler");
    // gcc.zip unpacks into a folder named compiler, after the tool kind.
    assertEquals(new File(compiler, "bin").getAbsolutePath(), plugin("getCompilerLocation", "zip.gcc"));
    joinInstallations();
    assertEquals("bin/gcc", Files.readString(new File(compiler, "bin/gcc").toPath()));
  }

  @Test
  public void tarBz2IsUnpackedAndMovedOntoGdbServerFolder() throws Exception {
    File gdbserver = new File(tarTools, "gdbserver");
    assertEquals(new File(gdbserver, "bin").getAbsolutePath(), plugin("getGdbServerLocation", "tar.gdb"));
    joinInstallations();
    assertTrue(new File(gdbserver, "bin/openocd").isFile());
    // 5001 = 5000 generated files plus openocd, so every archive entry arrived.
    assertEquals(TAR_FILES + 1, new File(gdbserver, "bin").list().length);
    assertTrue(new File(gdbserver, ".version").isFile());
    assertFalse(new File(tarTools, "openocd").exists());
  }

  @Test
  public void shInstallerRunsInOpenSdkFolder() throws Exception {
    String opensdk = new File(shTools, "opensdk").getAbsolutePath();
    assertEquals(opensdk, plugin("getOpenSDKLocation"));
    joinInstallations();
    // Both words equal opensdk: the script ran in that folder, and $INTERNAL_DIR expanded to the
    // same path.
    assertEquals(opensdk + " " + opensdk, Files.readString(new File(opensdk, "installed").toPath()).trim());
    assertEquals(opensdk, substitute("${st_opensdk_path}"));
  }

  @Test
  public void installedOrNotInstallableToolsAreNotUnpacked() throws Exception {
    File gdbserver = new File(installedTools, "gdbserver");
    assertEquals(new File(gdbserver, "bin").getAbsolutePath(), plugin("getGdbServerLocation", "installed.gdb"));
    joinInstallations();
    // Only the pre-existing file remains: no entry from the zip and no .version.
    assertEquals(1, gdbserver.list().length);

    // With install='false' the location is the archive file itself.
    assertEquals(new File(zipTools, "raw.zip").getAbsolutePath(), plugin("getGdbServerLocation", "raw.gdb"));
  }

  @Test
  public void failedInstallationsEndInErrorAndLeaveNoTarget() throws Exception {
    Object flasher = ((Object[]) registry("getTools", "Tool_Flasher"))[0];
    try {
      // resolvePath throws on the caller's thread instead of scheduling a failing job.
      invoke(null, null, flasher, "resolvePath");
      fail("an unsupported format is refused");
    } catch (IllegalArgumentException expected) {
      // thrown on the caller's thread
    }

    plugin("getGdbServerLocation", "slip.gdb");
    joinInstallations();
    assertFalse(new File(slipTools, "gdbserver").exists());
    assertFalse(new File(slipTools, "outside").exists());

    List<Integer> error = List.of(IStatus.ERROR);
    // installationSeverities suspends the job manager around the call so the scheduled job can be
    // found, then expects exactly one ERROR result.
    assertEquals(error, installationSeverities(() -> plugin("getGdbServerLocation", "corrupt.gdb")));
    assertFalse(new File(corruptTools, "gdbserver").exists());
    assertFalse(new File(corruptTools, "gdbserver/.version").exists());

    // The non-executable script fails the same way, inside its job.
    assertEquals(error, installationSeverities(() -> plugin("getGdbServerLocation", "sh.gdb")));
  }
}
