package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

import java.io.File;

/**
 * Interface to implement by an installer able to install external tools
 *
 */
public interface IMCUExternalToolInstaller {

	/**
	 * Install the resource
	 *
	 * @param provided
	 *            the local archive
	 * @param destination
	 *            the target destination directory
	 * @param name
	 *            the name of the tool
	 * @param args
	 *            array of parameters
	 * @throws IllegalArgumentException
	 *             illegal argument exception
	 */
	public void install(File provided, File destination, String name, String[] args) throws IllegalArgumentException;

}
