// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the PSI of a file: its text, read from disk.
// Navigating to it opens it in the project's editor.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class PsiFile extends PsiElement {
  private static final IElementType FILE = new IElementType("FILE");

  private final PsiManager myManager;
  private final VirtualFile myFile;

  public PsiFile(PsiManager manager, VirtualFile file) {
    super(FILE, read(file));
    myManager = manager;
    myFile = file;
  }

  private static String read(VirtualFile file) {
    try {
      return new String(Files.readAllBytes(file.toNioPath()), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public VirtualFile getVirtualFile() {
    return myFile;
  }

  public PsiDirectory getParent() {
    VirtualFile parent = myFile.getParent();
    return parent == null ? null : myManager.findDirectory(parent);
  }

  public void navigate(boolean requestFocus) {
    List<VirtualFile> openFiles = myManager.getProject().getOpenFiles();
    openFiles.remove(myFile);
    openFiles.add(myFile);
  }
}
