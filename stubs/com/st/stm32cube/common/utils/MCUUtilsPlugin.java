/*
 * Stand-in for the utilities bundle of the STM32Cube common plug-ins, which no registry serves.
 */
package com.st.stm32cube.common.utils;

import org.eclipse.core.runtime.Platform;

public class MCUUtilsPlugin {

  /**
   * @return true when the runtime has no workbench UI
   */
  public static boolean isNonIntrusiveRuntime() {
    return Platform.getBundle("org.eclipse.ui") == null; //$NON-NLS-1$
  }
}
