// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a file type.
package com.intellij.openapi.fileTypes;

public interface FileType {
  String getDefaultExtension();
}
