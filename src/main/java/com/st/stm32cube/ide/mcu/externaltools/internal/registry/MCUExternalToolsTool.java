package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalEnvResolver;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.internal.core.MCUExternalToolsInstallerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;

/**
 * Manage information about the installed tools
 *
 */
public class MCUExternalToolsTool {

	// Extension Implementation Details
	final String contributor;
	/**
	 * Element name, for example "Tool_Compiler". It is compared against the
	 * MCUExternalToolsConstants tool names.
	 */
	final String tool;
	final String toolId;

	/* Raw Data */
	final String name;
	/**
	 * Path of the tool inside the contributing bundle. It may point to a folder or to an archive
	 * file.
	 */
	final String resource;
	final String prefix;
	final String binaryName;

	/**
	 * Whitespace-split "args" attribute. It is null when the attribute is absent and is passed
	 * as-is to the installer.
	 */
	final String[] args;
	/**
	 * Defaults to true when the attribute is absent. Only "true" (any case) parses as true; any
	 * other value is false.
	 */
	final boolean install;

	// Custom Resolver
	MCUExternalEnvResolver resolver;

	// Run-time resolved path
	String resolvedPath;

	/**
	 * Constructor for an external tool basing on a configuration element.
	 * 
	 * @param elem
	 *            configuration element
	 */
	public MCUExternalToolsTool(IConfigurationElement elem) {
		contributor = elem.getNamespaceIdentifier();
		tool = elem.getName();
		toolId = elem.getAttribute("identifier"); //$NON-NLS-1$
		name = elem.getAttribute("name"); //$NON-NLS-1$
		resource = elem.getAttribute("resource"); //$NON-NLS-1$
		// The split is on single whitespace characters, so "a  b" gives an empty middle entry.
		args = elem.getAttribute("args") == null ? null : elem.getAttribute("args") //$NON-NLS-1$ //$NON-NLS-2$
				.split("\\s"); //$NON-NLS-1$
		install = elem.getAttribute("install") == null ? true //$NON-NLS-1$
				: Boolean.parseBoolean(elem.getAttribute("install")); //$NON-NLS-1$
		prefix = elem.getAttribute("prefix"); //$NON-NLS-1$
		binaryName = elem.getAttribute("binary-name"); //$NON-NLS-1$

		// get custom external resolver
		try {
			// A resolver class that fails to load is logged and left null, so the bundle resource
			// path is used instead.
			resolver = elem.getAttribute("resolver") == null ? null //$NON-NLS-1$
					: (MCUExternalEnvResolver) elem.createExecutableExtension("resolver"); //$NON-NLS-1$
		} catch (CoreException e) {
			MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
		}

	}

	@Override
	public String toString() {
		// The hash code is shown so log lines can be matched with the extraction lock messages,
		// which print the same value.
		return String.format("Tool (%s, %s, %s, %s, %s) @%x", //$NON-NLS-1$
				contributor, tool, toolId, name, resource, hashCode());
	}

	/**
	 * Returns the tool's identifier.
	 *
	 * @return tool identifier string
	 */
	public String getToolId() {
		return toolId;
	}

	/**
	 * Returns the tool.
	 *
	 * @return tool string
	 */
	public String getTool() {
		return tool;
	}

	/**
	 * Returns a binary name
	 *
	 * @return binary name string
	 */
	public String getBinaryName() {
		return binaryName;
	}

	/**
	 * Returns prefix for the compiler binaries
	 *
	 * @return prefix string
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Returns the name.
	 *
	 * @return name string
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns arguments
	 *
	 * @return argument array
	 */
	public String[] getArgs() {
		return args;
	}

	/**
	 * Returns whether to install or not
	 *
	 * @return true or false
	 */
	public boolean isInstall() {
		return install;
	}

	/**
	 * Returns the resource path of the tool inside the contributor bundle
	 *
	 * @return the resource path
	 */
	public String getResource() {
		return resource;
	}

	/**
	 * Returns the resolver associated to a tool
	 *
	 * @return the resolver
	 */
	public MCUExternalEnvResolver getResolver() {
		return resolver;
	}

	/**
	 * Resolve the tool's path.
	 *
	 * @return resolved path string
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
	public String resolvePath() throws OperationCanceledException,
			InterruptedException, URISyntaxException, IOException, IllegalArgumentException {

		// A cached path is reused only while it still exists on disk. In debug mode it is always
		// recomputed.
		if (resolvedPath != null && new File(resolvedPath).exists()
				&& !MCUExternalToolsPlugin.isDebuggingStatic()) {
			return resolvedPath;
		}

		// A custom resolver takes priority over the bundle resource, and its result is cached even
		// if null.
		if (resolver != null) {
			resolvedPath = resolver.getPath();
			return resolvedPath;
		}

		Bundle b = Platform.getBundle(contributor);
		if (b == null) {
			MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(),
					"Unable to find contributor bundle: " + contributor); //$NON-NLS-1$
			return null;
		}

		// A null resource attribute or a missing entry in the bundle both end here.
		URL url = b.getResource(resource);
		if (url == null) {
			MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(),
					String.format("The provided path does not exist [%s]", //$NON-NLS-1$
							toString()));
			return null;
		}

		// Resolve Eclipse resource URLs we encounter, and turns in segregated
		// URI
		URL resolvedFileURL = FileLocator.toFileURL(url);
		// Rebuilding the URI through the multi-argument constructor quotes characters such as
		// spaces. Passing the raw file URL path to File would fail on them.
		URI resolvedURI = new URI(resolvedFileURL.getProtocol(), resolvedFileURL.getPath(), null);
		File providedPath = new File(resolvedURI.normalize());

		if (!providedPath.exists()) {
			MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(),
					String.format("The provided path does not exist [%s]", //$NON-NLS-1$
							toString()));
			return null;
		}

		// lookup in the fragments to check if there are extra tools (from the
		// same
		// provider feature) containing a "tools" directory
		File toolsDir = null;
		// Walks every "tools" directory visible from the bundle, fragments included. It stops at
		// the one that contains the provided path; otherwise toolsDir ends as the last one seen.
		Enumeration<URL> toolsURLs = b.getResources(MCUExternalToolsConstants.TOOLS_DIR);
		while (toolsURLs != null && toolsURLs.hasMoreElements()) {
			// tools dir found in between
			URL toolsURL = toolsURLs.nextElement();
			resolvedFileURL = FileLocator.toFileURL(toolsURL);
			resolvedURI = new URI(resolvedFileURL.getProtocol(), resolvedFileURL.getPath(), null);
            toolsDir = new File(resolvedURI);
            // the toolsDir pointing to the fragment document contains
			// the tool folder
			if (providedPath.getAbsolutePath().contains(toolsDir.getAbsolutePath())) {
				break;
			}
		}

		// Only a file (an archive) with install enabled is extracted. Folders and install=false
		// use the provided path directly.
		if (providedPath.isFile() && install) {
			MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
					MCUExternalToolsPlugin.isDebuggingStatic(),
					MCUExternalToolsPlugin.DEBUG_EXTRACT,
					String.format("[%d] Thread %s : requesting to enter in critical section with lock=@%x",   //$NON-NLS-1$
							System.currentTimeMillis(), Thread.currentThread().getName(), hashCode()));
			File innerToolDir;
			// The per-tool lock serializes extraction of this tool. Joining the job family also
			// waits for extractions started elsewhere before checking the target.
			synchronized (this) {
				MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
						MCUExternalToolsPlugin.isDebuggingStatic(),
						MCUExternalToolsPlugin.DEBUG_EXTRACT,
						String.format("[%d] Thread %s : entered in critical section with lock=@%x, waiting for running extraction",   //$NON-NLS-1$
								System.currentTimeMillis(), Thread.currentThread().getName(), hashCode()));
				Job.getJobManager().join(MCUExternalToolsConstants.JOB_FAMILY, null);
				MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
						MCUExternalToolsPlugin.isDebuggingStatic(),
						MCUExternalToolsPlugin.DEBUG_EXTRACT,
						String.format("[%d] Thread %s : no more extraction jobs",   //$NON-NLS-1$
								System.currentTimeMillis(), Thread.currentThread().getName(), hashCode()));
				// need to decompress the file, as it is not exploded
				String innerDir = getInnerFolderTool();
				// Other tool kinds extract straight into the tools directory itself.
				if (innerDir == null) {
					innerToolDir = toolsDir;
				} else {
					innerToolDir = new File(toolsDir, innerDir);
				}
				// A non-empty target directory counts as already installed. An empty directory or
				// a plain file is removed and extracted again.
				if (innerToolDir.exists() && !innerToolDir.isFile() && innerToolDir.listFiles().length != 0) {
					MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
							MCUExternalToolsPlugin.isDebuggingStatic(),
							MCUExternalToolsPlugin.DEBUG_EXTRACT,
							String.format("[%d] Thread %s : completed (nothing to do)",   //$NON-NLS-1$
									System.currentTimeMillis(), Thread.currentThread().getName(), hashCode()));
				} else {
					// delete only removes a file or an empty directory, which is exactly what the
					// check above leaves.
					innerToolDir.delete();
					MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
							MCUExternalToolsPlugin.isDebuggingStatic(),
							MCUExternalToolsPlugin.DEBUG_EXTRACT,
							String.format("[%d] Thread %s : entering in extraction process",   //$NON-NLS-1$
									System.currentTimeMillis(), Thread.currentThread().getName(), hashCode()));
					// Install the archive
					MCUExternalToolsInstallerFactory.createExternalToolInstaller()
							.install(providedPath, innerToolDir, name, args);
					MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
							MCUExternalToolsPlugin.isDebuggingStatic(),
							MCUExternalToolsPlugin.DEBUG_EXTRACT,
							String.format("[%d] Thread %s : completed (scheduled job)",   //$NON-NLS-1$
									System.currentTimeMillis(), Thread.currentThread().getName(), hashCode()));
				}
			}
			// update the resolved path to reflect the decompressed location
			resolvedPath = innerToolDir.getAbsolutePath();

		} else {
			// file already exploded or not decompressed at all (e.g., the
			// native support)
			resolvedPath = providedPath.getAbsolutePath();
		}
		return resolvedPath;

	}

	/**
	 * Returns the inner folder corresponding to the tool
	 *
	 * @return the folder inside the tools directory
	 */
	private String getInnerFolderTool() {
		// Maps a tool kind to its folder under "tools". For example, Tool_GdbServer resolves to
		// tools/gdbserver.
		if (tool.equals(MCUExternalToolsConstants.EXTENSION_TOOL_COMPILER)) {
			return MCUExternalToolsConstants.TOOL_COMPILER_DIR;
		} else if (tool.equals(MCUExternalToolsConstants.EXTENSION_TOOL_OPENSDK)) {
			return MCUExternalToolsConstants.TOOL_OPENSDK_DIR;
		} else if (tool.equals(MCUExternalToolsConstants.EXTENSION_TOOL_GDBSERVER)) {
			return MCUExternalToolsConstants.TOOL_GDBSERVER_DIR;
		} else if (tool.equals(MCUExternalToolsConstants.EXTENSION_TOOL_MAKE)) {
			return MCUExternalToolsConstants.TOOL_MAKE_DIR;
		} else if (tool.equals(MCUExternalToolsConstants.EXTENSION_TOOL_FLASHER)) {
			return MCUExternalToolsConstants.TOOL_FLASHER_DIR;
		} else {
			return null;
		}
	}

}
