import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the Eclipse runtime with the given arguments, runs its application and stops the runtime,
 * as the eclipse launcher does; then exits with the application's exit code.
 */
public class Launcher {
  public static void main(String[] args) throws Exception {
    Object result = EclipseStarter.run(args, null);
    // EclipseStarter.run returns the application's result; anything but an Integer exits with 0.
    System.exit(result instanceof Integer ? (Integer) result : 0);
  }
}
