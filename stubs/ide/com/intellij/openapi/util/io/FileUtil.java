// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): file path helpers.
package com.intellij.openapi.util.io;

import java.io.File;

public final class FileUtil {
  private FileUtil() { }

  public static String toSystemDependentName(String path) {
    return path.replace('/', File.separatorChar);
  }
}
