package com.st.stm32cube.ide.mcu.externaltools;

import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsRegistry;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class MCUExternalToolsPlugin extends Plugin {

  /** The plug-in ID */
  public static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.externaltools"; //$NON-NLS-1$

  /**
   * Debug option keys, read through the platform debug options under this bundle's ID.
   */
  public static final String DEBUG_EXTRACT = PLUGIN_ID + "/debug/extract";

  public static final String DEBUG_COMPILER = PLUGIN_ID + "/debug/compilerAPI";

  public static final String DEBUG_COMPILER_WITH_STACK = PLUGIN_ID + "/debug/compilerAPI/stack";

  // The bundle context
  private static BundleContext context;

  /**
   * Null before start and after stop.
   */
  static BundleContext getContext() {
    return context;
  }

  // The shared plug-in instance
  private static MCUExternalToolsPlugin plugin;

  /** Cached debugging flag */
  private Boolean isDebugging;

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext bundleContext) throws Exception {
    // Both statics are set here and cleared in stop, so static accessors only work while the
    // bundle is active.
    MCUExternalToolsPlugin.context = bundleContext;
    plugin = this;

  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    MCUExternalToolsPlugin.context = null;
    plugin = null;
  }

  /**
   * Returns the unique identifier
   * @return the unique identifier
   */
  public static String getUniqueIdentifier() {
    // Before start or after stop there is no instance, so the constant ID is returned and logging
    // from static code still works.
    if (getDefault() == null) {
      // If the default instance is not yet initialized,
      // return the static identifier.
      return PLUGIN_ID;
    }
    return getDefault().getBundle().getSymbolicName();
  }

  /**
   * Returns the shared instance
   * @return the shared instance
   */
  private static MCUExternalToolsPlugin getDefault() {
    return plugin;
  }

  /**
   * Returns the location of make
   * @return the location of make
   * @throws URISyntaxException 
   * @throws InterruptedException 
   * @throws IOException 
   * @throws IllegalArgumentException 
   */
  public static String getMakeLocation()
      throws OperationCanceledException, IllegalArgumentException, InterruptedException, URISyntaxException, IOException {
    // All the location getters delegate to the registry singleton and pass its checked exceptions
    // through unchanged.
    return MCUExternalToolsRegistry.getInstance().getMakeLocation();
  }

  /**
   * Returns the environment for the GDB server
   * or the empty Map if no resolver is found
   * @param id
   * @return
   */
  public static Map<String, String> getGdbServerEnvironment(final String id) {
    // A null resolver for an unknown id gives an empty map instead of null, so callers can iterate
    // without a check.
    MCULocalEnvResolver resolver = MCUExternalToolsRegistry.getInstance().getResolver(id);
    if (resolver != null) {
      return resolver.getGdbServerEnvironment();
    }
    return Collections.emptyMap();
  }

  /**
   * Returns the location of the GDB server
   * @param id 
   * @return the location of the GDB server
   * @throws IllegalArgumentException
   * @throws IOException
   * @throws URISyntaxException
   * @throws InterruptedException
   */
  public static String getGdbServerLocation(final String id)
      throws InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    // Unlike getGdbServerEnvironment, an unknown id is not caught here; the registry decides what
    // happens.
    return MCUExternalToolsRegistry.getInstance().getGdbServerLocation(id);
  }

  /**
   * Returns the location of STM32CubeProgrammer
   * @return the location of STM32CubeProgrammer
   * @throws URISyntaxException
   * @throws IOException
   * @throws IllegalArgumentException
   * @throws InterruptedException
   */
  public static String getCubeProgrammerLocation()
      throws InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    return MCUExternalToolsRegistry.getInstance().getCubeProgrammerLocation();
  }

  /**
   * Returns the location of stlink-server
   * @return the location of stlink-server
   * @throws URISyntaxException 
   * @throws InterruptedException 
   * @throws IOException 
   * @throws IllegalArgumentException 
   * @throws OperationCanceledException 
   */
  public static String getSTLinkServerLocation()
      throws OperationCanceledException, IllegalArgumentException, InterruptedException, URISyntaxException, IOException {
    return MCUExternalToolsRegistry.getInstance().getSTLinkServerLocation();
  }

  /**
   * Returns the location of the compiler
   * @param id 
   * @return the location of the compiler
   * @throws URISyntaxException 
   * @throws InterruptedException 
   * @throws IOException 
   * @throws IllegalArgumentException 
   */
  public static String getCompilerLocation(final String id)
      throws InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    return MCUExternalToolsRegistry.getInstance().getCompilerLocation(id);
  }

  /**
   * Returns the compiler prefix name
   * @param id 
   * @return the compiler prefix name
   */
  public static String getCompilerPrefix(final String id) {
    return MCUExternalToolsRegistry.getInstance().getCompilerPrefix(id);
  }

  /**
   * Returns the binary name
   * @param id 
   * @return the binary name
   */
  public static String getBinaryName(final String id) {
    return MCUExternalToolsRegistry.getInstance().getBinaryName(id);
  }

  /**
   * @return true if debugging mode
   */
  public static boolean isDebuggingStatic() {
    // Throws NullPointerException if called before start or after stop, since getDefault is then
    // null.
    return getDefault().isDebugging();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#isDebugging()
   */
  @Override
  public boolean isDebugging() {
    // The value is computed once and cached; later changes to the platform debug setting are not
    // seen by this instance.
    if (isDebugging == null) {
      isDebugging = super.isDebugging();
    }
    return isDebugging;
  }

  /**
   * Returns the location of opensdk
   * @return the location of opensdk
   * @throws URISyntaxException 
   * @throws InterruptedException 
   * @throws IOException 
   * @throws IllegalArgumentException 
   */
  public static String getOpenSDKLocation()
      throws OperationCanceledException, IllegalArgumentException, InterruptedException, URISyntaxException, IOException {
    return MCUExternalToolsRegistry.getInstance().getOpenSDKLocation();
  }

}
