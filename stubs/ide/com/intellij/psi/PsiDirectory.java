// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the PSI of a directory.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public class PsiDirectory {
  private final PsiManager myManager;
  private final VirtualFile myFile;

  PsiDirectory(PsiManager manager, VirtualFile file) {
    myManager = manager;
    myFile = file;
  }

  public VirtualFile getVirtualFile() {
    return myFile;
  }

  public PsiFile findFile(String name) {
    return myManager.findFile(new VirtualFile(myFile.toNioPath().resolve(name)));
  }
}
