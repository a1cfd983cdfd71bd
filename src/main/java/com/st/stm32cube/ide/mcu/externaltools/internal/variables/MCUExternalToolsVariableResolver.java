package com.st.stm32cube.ide.mcu.externaltools.internal.variables;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.IMCUToolsConstants;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * Resolves the dynamic variables that point to the external tools locations.
 */
public class MCUExternalToolsVariableResolver implements IDynamicVariableResolver {

  /**
   * Resolves the supplied IDynamicVariable and returns a String value
   * for the variable, or null if it cannot be resolved.
   *
   * @param variable The variable whose value is to be returned.
   * @param arg Optional String argument for the variable (or null if not specified)
   * @return resolved value or null
   */
  @Override
  public String resolveValue(IDynamicVariable variable, String arg) throws CoreException {
	// Based on the variable name ("stm32cubeide_make_path", "st_opensdk_path" or "stlink-server_path")
	String value = null;
	// Any other variable name, or a getter that throws, leaves value null, so the variable stays
	// unresolved instead of failing with a CoreException.
	try {
		// Names are matched exactly and case-sensitively; each must equal the name the variable is
		// declared with.
		if (variable.getName().equals(IMCUToolsConstants.VAR_MAKE)) {
			value = MCUExternalToolsPlugin.getMakeLocation();
		} else if (variable.getName().equals(IMCUToolsConstants.VAR_OPENSDK)) {
			value = MCUExternalToolsPlugin.getOpenSDKLocation();
		} else if (variable.getName().equals(IMCUToolsConstants.VAR_STLINKSERVER)) {
			value = MCUExternalToolsPlugin.getSTLinkServerLocation();
		}
	} catch (URISyntaxException e) {
		MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
	} catch (IOException e) {
		MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
	} catch (OperationCanceledException e) {
		// Cancellation is logged and swallowed like the other failures, so callers only see a null
		// value.
		MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
	} catch (InterruptedException e) {
		// The interrupt is logged and the thread's interrupted flag set again for the caller.
		MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
		Thread.currentThread().interrupt();
	}
	// Null is returned whenever no branch produced a location.
	return value;
  }

}
