package com.st.stm32cube.ide.mcu.externaltools.example;

import com.st.stm32cube.ide.mcu.externaltools.MCUExternalEnvResolver;

import java.io.File;

/** The ST-LINK server is installed apart, under the user's home. */
public class STLinkServerResolver implements MCUExternalEnvResolver {
  @Override
  public String getPath() {
    // Resolved against user.home, so the path differs per user; the folder need not exist.
    return new File(System.getProperty("user.home"), "st/stlink-server").getAbsolutePath();
  }
}
