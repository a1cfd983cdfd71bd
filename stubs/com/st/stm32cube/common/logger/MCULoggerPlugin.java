/*
 * Stand-in for the logger bundle of the STM32Cube common plug-ins, which no registry serves: it
 * writes to the Eclipse platform log, so -consoleLog shows what is logged.
 */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.FrameworkUtil;

public class MCULoggerPlugin {

  private static void log(IStatus status) {
    Platform.getLog(FrameworkUtil.getBundle(MCULoggerPlugin.class)).log(status);
  }

  public static void logException(String pluginId, Throwable throwable) {
    log(new Status(IStatus.ERROR, pluginId, throwable.toString(), throwable));
  }

  public static void logErrorMessage(String pluginId, String message) {
    log(new Status(IStatus.ERROR, pluginId, message));
  }

  /**
   * Logs the message when debugging is on and the platform debug option is true.
   */
  public static void debugLog(String pluginId, boolean debugging, String option, String message) {
    if (debugging && Boolean.parseBoolean(Platform.getDebugOption(option))) {
      log(new Status(IStatus.INFO, pluginId, message));
    }
  }
}
