/*
 * Stand-in for the file utilities of the STM32Cube common plug-ins, which no registry serves.
 */
package com.st.stm32cube.common.utils.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtils {

  /**
   * Deletes a file, or a folder with all it holds.
   */
  public static void delete(Path path) throws IOException {
    try (Stream<Path> tree = Files.walk(path)) {
      for (Path p : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) {
        Files.delete(p);
      }
    }
  }
}
