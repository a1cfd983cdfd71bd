package com.st.stm32cube.ide.mcu.externaltools.tests;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Base of the tests: starts the Eclipse runtime of the test class path with this bundle, the test
 * bundle (target/test-classes) and contributor bundles, calls into them, and stops it.
 */
public abstract class EclipseRuntime {

  public static final String PLUGIN = "com.st.stm32cube.ide.mcu.externaltools";

  @ClassRule
  public static TemporaryFolder temp = new TemporaryFolder();

  /**
   * Set by start and cleared by stop; bundle() needs the runtime running.
   */
  private static BundleContext context;

  /** Writes a contributor bundle requiring this plug-in, with the given extension elements. */
  public static File contributor(File dir, String name, String elements) throws IOException {
    new File(dir, "META-INF").mkdirs();
    // singleton:=true, since the extension registry takes extensions only from singleton bundles.
    Files.writeString(new File(dir, "META-INF/MANIFEST.MF").toPath(), "Manifest-Version: 1.0\n"
        + "Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + name + ";singleton:=true\n"
        + "Bundle-Version: 1.0.0\nRequire-Bundle: " + PLUGIN + "\n");
    Files.writeString(new File(dir, "plugin.xml").toPath(), "<?xml version=\"1.0\"?>\n<plugin>\n"
        + "<extension point=\"" + PLUGIN + ".tools\">\n" + elements + "\n</extension>\n</plugin>\n");
    return dir;
  }

  public static void start(File... contributors) throws Exception {
    // A new configuration area for each class, so no bundle state carries over from an earlier
    // runtime.
    File configuration = temp.newFolder("configuration");
    Map<String, String> properties = new HashMap<>();
    properties.put("osgi.configuration.area", configuration.getAbsolutePath());
    properties.put("osgi.instance.area", new File(configuration, "workspace").getAbsolutePath());
    // ignoreApp makes startup run no application; noShutdown keeps the framework up afterwards.
    properties.put("eclipse.ignoreApp", "true");
    properties.put("osgi.noShutdown", "true");
    EclipseStarter.setInitialProperties(properties);
    // -consoleLog copies the platform log to the console.
    context = EclipseStarter.startup(new String[] {"-consoleLog"}, null);

    List<File> locations = new ArrayList<>();
    // Only Maven Surefire sets this property; anywhere else getProperty gives null and split
    // throws.
    for (String entry : System.getProperty("surefire.test.class.path").split(File.pathSeparator)) {
      String name = new File(entry).getName();
      // The framework is already running, so it and the test libraries are not installed.
      if (!name.matches("(org\\.eclipse\\.osgi|osgi\\.annotation|junit|hamcrest).*")) {
        locations.add(new File(entry));
      }
    }
    locations.addAll(List.of(contributors));
    List<Bundle> bundles = new ArrayList<>();
    for (File location : locations) {
      // reference: installs in place without copying, so files the tests write into a bundle are
      // seen.
      bundles.add(context.installBundle("reference:" + location.toURI()));
    }
    // Every bundle is installed before any starts, so their requirements can resolve.
    for (Bundle bundle : bundles) {
      // Lazy bundles activate on first class load rather than now.
      bundle.start(Bundle.START_ACTIVATION_POLICY);
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    EclipseStarter.shutdown();
    context = null;
  }

  public static Bundle bundle(String symbolicName) {
    for (Bundle bundle : context.getBundles()) {
      if (bundle.getSymbolicName().equals(symbolicName)) {
        return bundle;
      }
    }
    // Only installed bundles are found; an unknown name throws.
    throw new IllegalArgumentException(symbolicName);
  }

  /** Calls a public method of a class of the given bundle, with the runtime's class loaders. */
  public static Object invoke(String bundle, String className, Object target, String method,
      Object... args) throws Exception {
    // With a target, the target's own class is searched and bundle and className are ignored.
    Class<?> type = target != null ? target.getClass() : bundle(bundle).loadClass(className);
    for (Method m : type.getMethods()) {
      // The first public method with this name and argument count wins; overloads of equal count
      // are not told apart.
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        try {
          return m.invoke(target, args);
        } catch (InvocationTargetException e) {
          // Unwraps the method's own exception so tests catch it by type; an Error stays wrapped.
          throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
      }
    }
    throw new NoSuchMethodException(className + "." + method);
  }

  /** Calls a static method of MCUExternalToolsPlugin. */
  public static Object plugin(String method, Object... args) throws Exception {
    return invoke(PLUGIN, PLUGIN + ".MCUExternalToolsPlugin", null, method, args);
  }

  /** Calls a method of the registry instance. */
  public static Object registry(String method, Object... args) throws Exception {
    Object registry = invoke(PLUGIN, PLUGIN + ".internal.registry.MCUExternalToolsRegistry", null,
        "getInstance");
    return invoke(PLUGIN, null, registry, method, args);
  }

  /** Resolves variables in the expression through the string variable manager. */
  public static String substitute(String expression) throws Exception {
    Object plugin = invoke("org.eclipse.core.variables",
        "org.eclipse.core.variables.VariablesPlugin", null, "getDefault");
    Object manager = invoke(null, null, plugin, "getStringVariableManager");
    return (String) invoke(null, null, manager, "performStringSubstitution", expression);
  }

  private static Object jobManager() throws Exception {
    return invoke("org.eclipse.core.jobs", "org.eclipse.core.runtime.jobs.Job", null, "getJobManager");
  }

  /** Waits for the installation jobs of the external tools. */
  public static void joinInstallations() throws Exception {
    // Joins the job family with this name; null passes no progress monitor.
    invoke(null, null, jobManager(), "join", "ExternalToolsInstallation", null);
  }

  /**
   * Makes the call with the job manager suspended, so that the installation jobs it schedules are
   * found, then waits for them and returns the severities of their results.
   */
  public static List<Object> installationSeverities(Callable<?> call) throws Exception {
    Object manager = jobManager();
    // While the manager is suspended, scheduled jobs wait, so find still sees them before they
    // finish.
    invoke(null, null, manager, "suspend");
    Object[] jobs;
    try {
      call.call();
      jobs = (Object[]) invoke(null, null, manager, "find", "ExternalToolsInstallation");
    } finally {
      // Resumed in finally, or a failing call would leave every later job waiting.
      invoke(null, null, manager, "resume");
    }
    joinInstallations();
    List<Object> severities = new ArrayList<>();
    for (Object job : jobs) {
      // getResult is set once a job has ended, so this must follow the join.
      severities.add(invoke(null, null, invoke(null, null, job, "getResult"), "getSeverity"));
    }
    return severities;
  }
}
