/*
 * Installs nothing: it creates the destination and writes one file holding the provided archive's
 * file name, which LocalInstallerTest reads back; name and args are ignored.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests;

import com.st.stm32cube.ide.mcu.externaltools.internal.registry.IMCUExternalToolInstaller;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** Contributed installer: leaves a marker naming the archive in the destination. */
public class MarkingInstaller implements IMCUExternalToolInstaller {
  @Override
  public void install(File provided, File destination, String name, String[] args) {
    destination.mkdirs();
    try {
      Files.writeString(new File(destination, "installed-by-marking-installer").toPath(), provided.getName());
    } catch (IOException e) {
      // The interface method declares no checked exception, so the failure is rethrown unchecked.
      throw new UncheckedIOException(e);
    }
  }
}
