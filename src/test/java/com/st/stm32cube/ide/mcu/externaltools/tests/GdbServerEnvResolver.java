/*
 * Test contribution of a GDB server environment under "test.gdbserver"; ToolLocationsTest expects
 * exactly this map back for that identifier.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests;

import com.st.stm32cube.ide.mcu.externaltools.MCULocalEnvResolver;

import java.util.Map;

/** Contributed environment of the GDB server "test.gdbserver". */
public class GdbServerEnvResolver implements MCULocalEnvResolver {
  @Override
  public String getResolverIdentifier() {
    return "test.gdbserver";
  }

  @Override
  public Map<String, String> getGdbServerEnvironment() {
    return Map.of("GDB_SERVER_PORT", "61234");
  }
}
