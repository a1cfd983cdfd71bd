/*
 * Supplies the installer for external tools: the one the registry holds when it has one, otherwise
 * a new MCUExternalToolInstaller for each call.
 */
package com.st.stm32cube.ide.mcu.externaltools.internal.core;

import com.st.stm32cube.ide.mcu.externaltools.internal.registry.IMCUExternalToolInstaller;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsRegistry;

public class MCUExternalToolsInstallerFactory {

  public static IMCUExternalToolInstaller createExternalToolInstaller() {
    IMCUExternalToolInstaller externalToolInstaller = MCUExternalToolsRegistry.getInstance().getExternalToolInstaller();
    if(externalToolInstaller!=null){
      return externalToolInstaller;
    }
    return new MCUExternalToolInstaller();
  }

}
