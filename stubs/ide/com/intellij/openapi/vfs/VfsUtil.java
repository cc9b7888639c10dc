// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): virtual file helpers.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public final class VfsUtil {
  private VfsUtil() { }

  public static VirtualFile findRelativeFile(VirtualFile base, String... relativePath) {
    Path file = base.toNioPath();
    for (String name : relativePath) {
      file = file.resolve(name);
    }
    return Files.exists(file) ? new VirtualFile(file) : null;
  }
}
