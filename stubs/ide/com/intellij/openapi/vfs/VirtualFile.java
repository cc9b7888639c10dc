// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a virtual file over a java.nio path of
// the local file system. Contents are read from disk on each use, so a refresh has nothing to do.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class VirtualFile {
  private final Path myPath;

  public VirtualFile(Path path) {
    myPath = path.toAbsolutePath().normalize();
  }

  public String getName() {
    Path name = myPath.getFileName();
    return name == null ? "" : name.toString();
  }

  public String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public String getPath() {
    return myPath.toString().replace(File.separatorChar, '/');
  }

  public boolean isDirectory() {
    return Files.isDirectory(myPath);
  }

  public VirtualFile getParent() {
    Path parent = myPath.getParent();
    return parent == null ? null : new VirtualFile(parent);
  }

  public Path toNioPath() {
    return myPath;
  }

  public VirtualFileSystem getFileSystem() {
    return LocalFileSystem.getInstance();
  }

  public void refresh(boolean asynchronous, boolean recursive) {
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile && ((VirtualFile)o).myPath.equals(myPath);
  }

  @Override
  public int hashCode() {
    return myPath.hashCode();
  }

  @Override
  public String toString() {
    return getPath();
  }
}
