package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCULocalEnvResolver;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;

/**
 * Registry of tools, local env resolvers and the installer, read once from the extension point
 * when the single instance is first created.
 */
public class MCUExternalToolsRegistry {
	/* Instance */
	private static MCUExternalToolsRegistry instance;

	/* Registry Data */
	private ArrayList<MCUExternalToolsTool> tools;
	private ArrayList<MCULocalEnvResolver> resolvers;

	private IMCUExternalToolInstaller installer;

	/**
	 * Returns an instance of this registry.
	 *
	 * @return instance
	 */
	public static synchronized MCUExternalToolsRegistry getInstance() {
		// Lazy creation, synchronized so that racing callers share one registry.
		if (instance == null) {
			instance = new MCUExternalToolsRegistry();
		}
		return instance;
	}

	/**
	 * Creates the registry and loads the extensions.
	 */
	private MCUExternalToolsRegistry() {
		// The extensions are read only here, so bundles that contribute later are not seen by this
		// instance.
		loadExtensions();
	}

	/**
	 * Loads static registry data from this bundle's extension points
	 */
	private void loadExtensions() {
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IExtensionPoint ep = reg.getExtensionPoint(MCUExternalToolsConstants.EXTENSION_POINT_PROVIDER);

		// getExtensionPoint returns null if the point is not declared, and this dereference would
		// then throw.
		IExtension[] exts = ep.getExtensions();

		tools = new ArrayList<MCUExternalToolsTool>();
		resolvers = new ArrayList<MCULocalEnvResolver>();

		for (int i = 0; i < exts.length; i++) {
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) {
				// Any "Tool_*" element becomes a tool, including kinds that have no constant in
				// MCUExternalToolsConstants.
				if (elem.getName().startsWith(MCUExternalToolsConstants.EXTENSION_TOOL_PREFIX)) {
					tools.add(new MCUExternalToolsTool(elem));
                } else if (elem.getName().equals(MCUExternalToolsConstants.EXTENSION_LOCAL_ENV)) {
                    try {
                        // A resolver class that fails to load is logged and skipped, so
                        // getResolver may return null for its identifier.
                        resolvers.add(
                                (MCULocalEnvResolver) elem.createExecutableExtension("resolver")); //$NON-NLS-1$
                    } catch (CoreException e) {
                        MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
                    }
                } else if (elem.getName().equals(MCUExternalToolsConstants.EXTENSION_LOCAL_INSTALLER)) {
                    try {                        
                        // If several bundles contribute an installer, the last one read wins. If
                        // loading fails, the field stays null.
                        installer = (IMCUExternalToolInstaller) elem
                                .createExecutableExtension("installer");  //$NON-NLS-1$
                    } catch (CoreException e) {
                        MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
                    }
                }
			}
		}
	}

	/**
	 * Returns a resolver by an identifier.
	 *
	 * @param toolId
	 *            tool identifier
	 * @return local env resolver
	 */
	public MCULocalEnvResolver getResolver(String toolId) {
		// Returns the first match in extension order. A null toolId never matches, because equals
		// is called on the resolver's identifier.
		for (MCULocalEnvResolver r : resolvers) {
			if (r.getResolverIdentifier().equals(toolId)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Returns all resolvers.
	 *
	 * @return resolver collection
	 */
	public Collection<MCULocalEnvResolver> getResolvers() {
		// Hands out a copy so callers cannot change the registry's list.
		return new ArrayList<>(resolvers);
	}

	/**
	 * Finds a tool by type and identifier.
	 *
	 * @param toolConst
	 *            tool constants
	 * @param id
	 *            tool identifier
	 * @return external tools tool
	 */
	private MCUExternalToolsTool getTool(String toolConst, String id) {
		// A null id matches the first tool of that type. With several contributions of the same
		// type, extension order decides which one is returned.
		for (MCUExternalToolsTool t : tools) {
			if (t.tool.equals(toolConst) && (id == null || id.equals(t.toolId))) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Finds a tool by an id.
	 *
	 * @param id
	 *            tool identifier
	 * @return external tools tool
	 */
	private MCUExternalToolsTool getTool(String id) {
		// Searches across all tool types, so ids shared between types resolve to whichever tool
		// was registered first.
		for (MCUExternalToolsTool t : tools) {
			if (t.toolId != null && t.toolId.equals(id)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Returns the resolved path for a tool type.
	 *
	 * @param toolConst
	 *            tool constant
	 * @return path string
	 * @throws OperationCanceledException
	 *             cancelled operation exception
	 * @throws InterruptedException
	 *             interruption exception
	 * @throws URISyntaxException
	 *             URI syntax exception
	 * @throws IOException
	 *             I/O exception
	 * @throws IllegalArgumentException
	 *             illegal argument exception
	 */
	private String getToolPath(String toolConst)
			throws OperationCanceledException,
			InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
		// Resolves the first tool of this type, whatever its id.
		return getToolPath(toolConst, null);
	}

	/**
	 * Returns the resolved path for a tool type and id.
	 *
	 * @param toolConst
	 *            tool constant
	 * @param id
	 *            tool identifier
	 * @return path string
	 * @throws OperationCanceledException
	 *             cancelled operation exception
	 * @throws InterruptedException
	 *             interruption exception
	 * @throws URISyntaxException
	 *             URI syntax exception
	 * @throws IOException
	 *             I/O exception
	 * @throws IllegalArgumentException
	 *             illegal argument exception
	 */
	private String getToolPath(String toolConst, String id) throws OperationCanceledException,
			InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
		MCUExternalToolsTool t = getTool(toolConst, id);
		// Null when no tool of that type or id is registered. Otherwise resolvePath may extract an
		// archive and block.
		return t != null ? t.resolvePath() : null;
	}

	/* Public implementation of methods */

	/**
	 * Public method to return ST-LINK server location path.
	 *
	 * @return STLink server path string
	 * @throws OperationCanceledException
	 *             cancelled operation exception
	 * @throws IllegalArgumentException
	 *             illegal argument exception
	 * @throws InterruptedException
	 *             interruption exception
	 * @throws URISyntaxException
	 *             URI syntax exception
	 * @throws IOException
	 *             I/O exception
	 */
	public String getSTLinkServerLocation() throws OperationCanceledException,
			IllegalArgumentException, InterruptedException, URISyntaxException, IOException {
		return getToolPath(MCUExternalToolsConstants.EXTENSION_TOOL_STLINKSERVER);
	}

	/**
	 * Public method to return STM32CubeProgrammer location.
	 *
	 * @return CubeProgrammer location string
	 * @throws OperationCanceledException
	 *             cancelled operation exception
	 * @throws InterruptedException
	 *             interruption exception
	 * @throws URISyntaxException
	 *             URI syntax exception
	 * @throws IOException
	 *             I/O exception
	 * @throws IllegalArgumentException
	 *             illegal argument exception
	 */
	public String getCubeProgrammerLocation() throws OperationCanceledException,
			InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
		String cubeProgrammerPath = getToolPath(MCUExternalToolsConstants.EXTENSION_TOOL_CUBEPROGRAMMER);
		// When the resolved path is a directory, its "bin" subfolder is returned. A file path, or
		// a path that does not exist, is returned unchanged.
		if (cubeProgrammerPath != null && new File(cubeProgrammerPath).isDirectory()) {
			cubeProgrammerPath = cubeProgrammerPath + File.separatorChar + "bin";  //$NON-NLS-1$
		}
		return cubeProgrammerPath;
	}

	/**
	 * Public method to return GDBServer location.
	 *
	 * @param id
	 *            tool identifier
	 * @return GDBServer location path string
	 * @throws OperationCanceledException
	 *             cancelled operation exception
	 * @throws InterruptedException
	 *             interruption exception
	 * @throws URISyntaxException
	 *             URI syntax exception
	 * @throws IOException
	 *             I/O exception
	 * @throws IllegalArgumentException
	 *             illegal argument exception
	 */
	public String getGdbServerLocation(String id) throws OperationCanceledException,
			InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
		// Same "bin" rule as the CubeProgrammer: for example "/x/gdbserver" becomes
		// "/x/gdbserver/bin" when that directory exists.
		String gdbServerPath = getToolPath(MCUExternalToolsConstants.EXTENSION_TOOL_GDBSERVER, id);
		if (gdbServerPath != null && new File(gdbServerPath).isDirectory()) {
			gdbServerPath = gdbServerPath + File.separatorChar + "bin";  //$NON-NLS-1$
		}
		return gdbServerPath;
	}

	/**
	 * Public method to get all registered tools by name.
	 *
	 * @param tool
	 *            tool constants
	 * @return external tool array
	 */
	public MCUExternalToolsTool[] getTools(String tool) {
		// Always returns a new array. Changing it does not affect the registry.
		ArrayList<MCUExternalToolsTool> ret = new ArrayList<>();

		for (MCUExternalToolsTool t : tools) {
			// filter by tool type only when one is given
			if (tool != null && !tools.isEmpty()) {
				// When tool is null, every registered tool is returned.
				if (t.tool.equals(tool)) {
					ret.add(t);
				}
			} else {
				ret.add(t);
			}
		}

		return ret.toArray(new MCUExternalToolsTool[ret.size()]);
	}

	/**
	 * Public method to get all registered tools.
	 *
	 * @return external tools array
	 */
	public MCUExternalToolsTool[] getTools() {
		// Array copy of every tool in extension order.
		return tools.toArray(new MCUExternalToolsTool[tools.size()]);
	}

	/**
	 * Public method to return compiler location.
	 *
	 * @param id
	 *            tool identifier
	 * @return compiler location path string
	 * @throws OperationCanceledException
	 *             cancelled operation exception
	 * @throws InterruptedException
	 *             interruption exception
	 * @throws URISyntaxException
	 *             URI syntax exception
	 * @throws IOException
	 *             I/O exception
	 * @throws IllegalArgumentException
	 *             illegal argument exception
	 */
	public String getCompilerLocation(String id) throws OperationCanceledException,
			InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
		// The system property "custom_toolchain_loc", when set, overrides any registered compiler,
		// even an empty value. The "bin" rule below still applies to it.
		String compilerPath = System.getProperty("custom_toolchain_loc"); //$NON-NLS-1$
		if (compilerPath == null) {
			compilerPath = getToolPath(MCUExternalToolsConstants.EXTENSION_TOOL_COMPILER, id);
		}
		if (compilerPath != null && new File(compilerPath).isDirectory()) {
			compilerPath = compilerPath + File.separatorChar + "bin"; //$NON-NLS-1$
		}

		// In debug mode the caller's stack is captured and logged, to trace who asks for the
		// compiler path.
		if (MCUExternalToolsPlugin.isDebuggingStatic()) {
			StringWriter sw = new StringWriter();
			new Throwable().printStackTrace(new PrintWriter(sw));

			String dbgMsg = String.format("getCompilerLocation(%s) returns '%s'", id, compilerPath); //$NON-NLS-1$
			MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.PLUGIN_ID, true,
					MCUExternalToolsPlugin.DEBUG_COMPILER, dbgMsg);
			MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.PLUGIN_ID, true,
					MCUExternalToolsPlugin.DEBUG_COMPILER_WITH_STACK, dbgMsg + '\n' + sw.toString());
		}
		// A missing or empty path is only logged as a warning. The null or empty value is still
		// returned to the caller.
		if (compilerPath == null || compilerPath.isEmpty()) {
			MCULoggerPlugin.logException(MCUExternalToolsPlugin.PLUGIN_ID, new Throwable(
					String.format("[WARNING] : getCompilerLocation(%s) returns '%s'", id, compilerPath))); //$NON-NLS-1$
		}
		return compilerPath;
	}

	/**
	 * Public method to return the compiler prefix.
	 *
	 * @param id
	 *            tool identifier
	 * @return compiler prefix string
	 */
	public String getCompilerPrefix(String id) {
		// Does not resolve the path, so this never triggers extraction.
		MCUExternalToolsTool compiler = getTool(MCUExternalToolsConstants.EXTENSION_TOOL_COMPILER, id);
		if (compiler != null) {
			return compiler.prefix;
		}
		return null;
	}

	/**
	 * Public method to return the tool binary name.
	 *
	 * @param id
	 *            tool identifier
	 * @return the name of the binary
	 */
	public String getBinaryName(String id) {
		// Looks up by id only, across all tool types.
		MCUExternalToolsTool t = getTool(id);
		if (t != null) {
			return t.binaryName;
		}
		return null;
	}

	/**
	 * Public method to return 'make' location.
	 *
	 * @return make path string
	 * @throws OperationCanceledException
	 *             cancelled operation exception
	 * @throws InterruptedException
	 *             interruption exception
	 * @throws URISyntaxException
	 *             URI syntax exception
	 * @throws IOException
	 *             I/O exception
	 * @throws IllegalArgumentException
	 *             illegal argument exception
	 */
	public String getMakeLocation() throws OperationCanceledException,
			InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
		return getToolPath(MCUExternalToolsConstants.EXTENSION_TOOL_MAKE);
	}

	/**
	 * Public method to return opensdk location.
	 *
	 * @return opensdk path string
	 * @throws OperationCanceledException
	 *             cancelled operation exception
	 * @throws IllegalArgumentException
	 *             illegal argument exception
	 * @throws InterruptedException
	 *             interruption exception
	 * @throws URISyntaxException
	 *             URI syntax exception
	 * @throws IOException
	 *             I/O exception
	 */
	public String getOpenSDKLocation() throws OperationCanceledException,
			IllegalArgumentException, InterruptedException, URISyntaxException, IOException {
		return getToolPath(MCUExternalToolsConstants.EXTENSION_TOOL_OPENSDK);
	}

	/**
	 * Public method to return the external tool installer.
	 *
	 * @return external tool installer
	 */
	public IMCUExternalToolInstaller getExternalToolInstaller() {
		// May be null if no installer was contributed or it failed to load.
		return installer;
	}

}
