// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): Composer support: the project's main
// composer.json is the one in the project folder.
package com.jetbrains.php.composer.configData;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

public final class ComposerConfigManager {
  private final Project myProject;

  private ComposerConfigManager(Project project) {
    myProject = project;
  }

  public static ComposerConfigManager getInstance(Project project) {
    return new ComposerConfigManager(project);
  }

  public VirtualFile getMainConfig() {
    return LocalFileSystem.getInstance().findFileByPath(Path.of(myProject.getBasePath(), "composer.json").toString());
  }
}
