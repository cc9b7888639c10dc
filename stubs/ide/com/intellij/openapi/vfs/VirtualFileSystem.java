// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a file system of virtual files.
package com.intellij.openapi.vfs;

public abstract class VirtualFileSystem {
  /** Files are read from disk on each use, so there is nothing to refresh. */
  public void refresh(boolean asynchronous) {
  }
}
