// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): virtual file helpers (a Kotlin file facade there).
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class VirtualFileUtil {
  private VirtualFileUtil() { }

  public static String readText(VirtualFile file) throws IOException {
    return new String(Files.readAllBytes(file.toNioPath()), StandardCharsets.UTF_8);
  }
}
