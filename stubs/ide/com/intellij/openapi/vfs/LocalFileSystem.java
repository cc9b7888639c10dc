// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the local file system.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public final class LocalFileSystem extends VirtualFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByPath(String path) {
    Path file = Path.of(path);
    return Files.exists(file) ? new VirtualFile(file) : null;
  }
}
