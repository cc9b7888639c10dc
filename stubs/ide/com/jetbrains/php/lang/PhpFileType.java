// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the PHP file type.
package com.jetbrains.php.lang;

import com.intellij.openapi.fileTypes.FileType;

public final class PhpFileType implements FileType {
  public static final PhpFileType INSTANCE = new PhpFileType();

  private PhpFileType() { }

  @Override
  public String getDefaultExtension() {
    return "php";
  }
}
