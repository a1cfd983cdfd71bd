/*
 * Runs as an Equinox application that prints, for each registered tool, its kind, identifier and
 * resolved location, then the substituted values of three plug-in variables. Locations are
 * gathered first, because resolving an archived tool can schedule its unpacking job. start then
 * joins that job family before substituting variables, and prints every line only at the end.
 * location picks the plug-in's static getter by the tool's kind and falls back to the tool's own
 * path resolution.
 */
package com.st.stm32cube.ide.mcu.externaltools.example;

import com.st.stm32cube.ide.mcu.externaltools.IMCUToolsConstants;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsConstants;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsRegistry;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsTool;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/** Prints where every registered tool lies, and the values of the plug-in's variables. */
public class ToolsApplication implements IApplication {

  @Override
  public Object start(IApplicationContext context) throws Exception {
    List<String> lines = new ArrayList<>();
    for (MCUExternalToolsTool tool : MCUExternalToolsRegistry.getInstance().getTools()) {
      lines.add(tool.getTool() + " " + tool.getToolId() + ": " + location(tool));
    }
    // archived tools unpack in jobs: wait for them, so the printed folders exist
    Job.getJobManager().join(MCUExternalToolsConstants.JOB_FAMILY, null);

    IStringVariableManager variables = VariablesPlugin.getDefault().getStringVariableManager();
    for (String name : new String[] {IMCUToolsConstants.VAR_MAKE, IMCUToolsConstants.VAR_OPENSDK,
        IMCUToolsConstants.VAR_STLINKSERVER}) {
      // Wrapping the name as ${name} makes performStringSubstitution resolve just that variable;
      // any failure propagates out of start.
      String variable = "${" + name + "}";
      lines.add(variable + " = " + variables.performStringSubstitution(variable));
    }
    lines.forEach(System.out::println);
    // EXIT_OK is the Integer 0, which the launcher passes to System.exit.
    return IApplication.EXIT_OK;
  }

  /**
   * Compiler and GDB server getters take the tool's identifier, but the make, OpenSDK, ST-LINK
   * server and programmer getters take none, so every tool of those kinds prints whatever that
   * getter returns.
   */
  private static String location(MCUExternalToolsTool tool) throws Exception {
    String id = tool.getToolId();
    switch (tool.getTool()) {
    case MCUExternalToolsConstants.EXTENSION_TOOL_MAKE:
      return MCUExternalToolsPlugin.getMakeLocation();
    case MCUExternalToolsConstants.EXTENSION_TOOL_COMPILER:
      return MCUExternalToolsPlugin.getCompilerLocation(id) + " (prefix "
          + MCUExternalToolsPlugin.getCompilerPrefix(id) + ", binary "
          + MCUExternalToolsPlugin.getBinaryName(id) + ")";
    case MCUExternalToolsConstants.EXTENSION_TOOL_GDBSERVER:
      return MCUExternalToolsPlugin.getGdbServerLocation(id) + " (environment "
          + MCUExternalToolsPlugin.getGdbServerEnvironment(id) + ")";
    case MCUExternalToolsConstants.EXTENSION_TOOL_OPENSDK:
      return MCUExternalToolsPlugin.getOpenSDKLocation();
    case MCUExternalToolsConstants.EXTENSION_TOOL_STLINKSERVER:
      return MCUExternalToolsPlugin.getSTLinkServerLocation();
    case MCUExternalToolsConstants.EXTENSION_TOOL_CUBEPROGRAMMER:
      return MCUExternalToolsPlugin.getCubeProgrammerLocation();
    default:
      // Kinds without a getter here, such as a flasher, use resolvePath, which can throw: the
      // tests expect IllegalArgumentException for an unsupported archive format, and that aborts
      // the whole listing.
      return tool.resolvePath();
    }
  }

  @Override
  public void stop() {
    // nothing to stop: start returns when all is printed
  }
}
