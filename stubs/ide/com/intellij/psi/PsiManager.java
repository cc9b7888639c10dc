// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): makes the PSI of files and directories,
// by extension: PHP files get the PHP PSI, XML files their root tag, others plain text.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlFile;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;

import java.nio.file.Files;

public final class PsiManager {
  private final Project myProject;

  private PsiManager(Project project) {
    myProject = project;
  }

  public static PsiManager getInstance(Project project) {
    return new PsiManager(project);
  }

  public Project getProject() {
    return myProject;
  }

  public PsiDirectory findDirectory(VirtualFile file) {
    return file.isDirectory() ? new PsiDirectory(this, file) : null;
  }

  public PsiFile findFile(VirtualFile file) {
    if (!Files.isRegularFile(file.toNioPath())) {
      return null;
    }
    String extension = file.getExtension();
    if (PhpFileType.INSTANCE.getDefaultExtension().equals(extension)) {
      return new PhpFile(this, file);
    }
    return "xml".equals(extension) ? new XmlFile(this, file) : new PsiFile(this, file);
  }
}
