/*
 * Starts one runtime with a contributor holding folder tools (make, two compilers, a programmer)
 * and checks the plug-in's static getters, the matching string variables and the registry listing.
 * Values that come from resolvers are compared with what the test bundle's resolver classes
 * return.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The locations of folder tools and resolved tools, through the plug-in's API. */
public class ToolLocationsTest extends EclipseRuntime {

  private static File tools;

  @BeforeClass
  public static void startRuntime() throws Exception {
    File bundle = contributor(temp.newFolder("folders"), "test.folders",
        "<Tool_Make identifier='test.make' name='make' resource='tools/make'/>"
            + "<Tool_Compiler name='no identifier' resource='tools/gcc'/>"
            + "<Tool_Compiler identifier='test.gcc' name='GCC' resource='tools/gcc'"
            + " prefix='arm-none-eabi-' binary-name='gcc'/>"
            + "<Tool_CubeProgrammer identifier='test.programmer' name='programmer'"
            + " resource='tools/programmer'/>");
    tools = new File(bundle, "tools");
    new File(tools, "make").mkdirs();
    // The tests expect the compiler and programmer locations to be these bin folders, while make's
    // location is its own folder.
    new File(tools, "gcc/bin").mkdirs();
    new File(tools, "programmer/bin").mkdirs();
    start(bundle);
  }

  @Test
  public void makeLocationAndVariable() throws Exception {
    String make = new File(tools, "make").getAbsolutePath();
    assertEquals(make, plugin("getMakeLocation"));
    assertEquals(make, substitute("${stm32cubeide_make_path}"));
  }

  @Test
  public void compilerLocationPrefixAndBinaryName() throws Exception {
    assertEquals(new File(tools, "gcc/bin").getAbsolutePath(), plugin("getCompilerLocation", "test.gcc"));
    assertEquals("arm-none-eabi-", plugin("getCompilerPrefix", "test.gcc"));
    assertEquals("gcc", plugin("getBinaryName", "test.gcc"));

    File custom = temp.newFolder("custom");
    // The property overrides the compiler location with its bin subfolder, e.g. custom becomes
    // custom/bin, built from getPath rather than the absolute path. It is cleared in finally so
    // later calls see the contributed location.
    System.setProperty("custom_toolchain_loc", custom.getPath());
    try {
      assertEquals(custom.getPath() + File.separator + "bin", plugin("getCompilerLocation", "test.gcc"));
    } finally {
      System.clearProperty("custom_toolchain_loc");
    }
  }

  @Test
  public void cubeProgrammerLocationIsItsBinFolder() throws Exception {
    assertEquals(new File(tools, "programmer/bin").getAbsolutePath(), plugin("getCubeProgrammerLocation"));
  }

  @Test
  public void stlinkServerThroughContributedResolver() throws Exception {
    // Compared with a fresh instance's path, since that depends on user.home.
    String path = new STLinkServerResolver().getPath();
    assertEquals(path, plugin("getSTLinkServerLocation"));
    assertEquals(path, substitute("${stlink-server_path}"));
  }

  @Test
  public void gdbServerEnvironmentThroughLocalEnv() throws Exception {
    assertEquals(Map.of("GDB_SERVER_PORT", "61234"), plugin("getGdbServerEnvironment", "test.gdbserver"));
    // An unknown identifier yields an empty map, not null or an exception.
    assertEquals(Map.of(), plugin("getGdbServerEnvironment", "unknown"));
  }

  @Test
  public void toolsListedByKind() throws Exception {
    Object[] makes = (Object[]) registry("getTools", "Tool_Make");
    assertEquals(1, makes.length);
    assertEquals("test.make", invoke(null, null, makes[0], "getToolId"));
    // Five counts every tool in the runtime, not just this bundle's four elements, so a tool
    // element added to any bundle changes it.
    assertEquals(5, ((Object[]) registry("getTools")).length);
    assertEquals(0, ((Object[]) registry("getTools", "Tool_Flasher")).length);
  }
}
