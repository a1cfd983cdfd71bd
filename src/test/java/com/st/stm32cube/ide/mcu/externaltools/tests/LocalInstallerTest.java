/*
 * Checks that a Local_Installer element replaces the built-in installer with MarkingInstaller. One
 * contributor names both that installer and a zipped GDB server, and the test waits for
 * installation and expects the marker file instead of the unpacked contents.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** A contributed Local_Installer replaces the built-in installer. */
public class LocalInstallerTest extends EclipseRuntime {

  private static File tools;

  @BeforeClass
  public static void startRuntime() throws Exception {
    // The installer attribute joins the test bundle's symbolic name and the class name with a
    // slash.
    File bundle = contributor(temp.newFolder("installer"), "test.installer",
        "<Local_Installer installer='com.st.stm32cube.ide.mcu.externaltools.tests/"
            + MarkingInstaller.class.getName() + "'/>"
            + "<Tool_GdbServer identifier='marked.gdb' name='marked' resource='tools/gdbserver.zip'/>");
    tools = new File(bundle, "tools");
    ArchivedToolsTest.zip(new File(tools, "gdbserver.zip"), "bin/", "bin/openocd");
    start(bundle);
  }

  @Test
  public void contributedInstallerIsUsed() throws Exception {
    File gdbserver = new File(tools, "gdbserver");
    assertEquals(new File(gdbserver, "bin").getAbsolutePath(), plugin("getGdbServerLocation", "marked.gdb"));
    joinInstallations();
    assertEquals("gdbserver.zip",
        Files.readString(new File(gdbserver, "installed-by-marking-installer").toPath()));
    // The zip holds bin/openocd, so its absence shows the built-in unpacking never ran.
    assertFalse(new File(gdbserver, "bin/openocd").exists());
  }
}
