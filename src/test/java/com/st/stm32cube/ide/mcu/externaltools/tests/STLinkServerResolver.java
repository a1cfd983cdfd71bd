package com.st.stm32cube.ide.mcu.externaltools.tests;

import com.st.stm32cube.ide.mcu.externaltools.MCUExternalEnvResolver;

import java.io.File;

/** Contributed resolver: the ST-LINK server lies under the user's home. */
public class STLinkServerResolver implements MCUExternalEnvResolver {
  @Override
  public String getPath() {
    // ToolLocationsTest compares with this same call, so the folder need not exist.
    return new File(System.getProperty("user.home"), "stlink-server").getAbsolutePath();
  }
}
