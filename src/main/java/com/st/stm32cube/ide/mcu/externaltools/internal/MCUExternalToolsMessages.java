package com.st.stm32cube.ide.mcu.externaltools.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized messages of the external tools installer.
 */
public class MCUExternalToolsMessages extends NLS {
  /**
   * Names messages.properties in this package. Each public static String below is filled from the
   * key of the same name.
   */
  private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.externaltools.internal.messages"; //$NON-NLS-1$

  /** Takes the tool's name */
  public static String installationLog;
  public static String initGccToolchain;
  public static String initOpenSdk;
  /** Takes the tool's name */
  public static String installingTool;
  /** Takes the tool's name */
  public static String logError;
  public static String logAutoClose;

  static {
    NLS.initializeMessages(BUNDLE_NAME, MCUExternalToolsMessages.class);
  }

  /**
   * Never instantiated: NLS fills the static fields.
   */
  private MCUExternalToolsMessages() {}
}
