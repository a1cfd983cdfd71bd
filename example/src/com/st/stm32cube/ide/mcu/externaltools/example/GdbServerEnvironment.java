/*
 * Supplies a fixed environment for the GDB server with resolver identifier "example.gdbserver", as
 * a Local_Env element would name it.
 */
package com.st.stm32cube.ide.mcu.externaltools.example;

import com.st.stm32cube.ide.mcu.externaltools.MCULocalEnvResolver;

import java.util.Map;

/** The environment the example GDB server runs with. */
public class GdbServerEnvironment implements MCULocalEnvResolver {
  @Override
  public String getResolverIdentifier() {
    return "example.gdbserver";
  }

  @Override
  public Map<String, String> getGdbServerEnvironment() {
    // Map.of builds an immutable map, so callers cannot add variables to it.
    return Map.of("GDB_SERVER_PORT", "61234");
  }
}
