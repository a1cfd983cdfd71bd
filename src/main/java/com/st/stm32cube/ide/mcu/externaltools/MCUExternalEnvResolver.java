package com.st.stm32cube.ide.mcu.externaltools;

/**
 * Computes the location of a tool, for a Tool_* element that names it in its "resolver"
 * attribute. Implemented by the contributing bundles.
 */
public interface MCUExternalEnvResolver {

  /**
   * @return the location of the tool
   */
  String getPath();
}
