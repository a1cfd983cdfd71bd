/*
 * Shared constants for the plug-in: the executable suffix for the running OS (".exe" on Windows),
 * a tools folder name and three variable-name keys.
 */
package com.st.stm32cube.ide.mcu.externaltools;

import org.eclipse.core.runtime.Platform;

/** shared definitions */
public interface IMCUToolsConstants {

  final static String OS_EXE_EXT = Platform.getOS().equals(Platform.OS_WIN32) ? ".exe" : "";

  static final String TOOLS_DIRECTORY = "tools";

  final static String VAR_STLINKSERVER = "stlink-server_path";
  final static String VAR_OPENSDK = "st_opensdk_path";
  final static String VAR_MAKE = "stm32cubeide_make_path";
}
