package com.st.stm32cube.ide.mcu.externaltools;

import java.util.Map;

/**
 * Gives the environment of a GDB server, for a Local_Env element that names it in its "resolver"
 * attribute. Implemented by the contributing bundles.
 */
public interface MCULocalEnvResolver {

  /**
   * @return the identifier of the GDB server this resolver serves
   */
  String getResolverIdentifier();

  /**
   * @return the environment variables to run the GDB server with
   */
  Map<String, String> getGdbServerEnvironment();
}
