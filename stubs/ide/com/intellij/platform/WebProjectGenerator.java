// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a generator of new projects in the
// new-project wizard.
package com.intellij.platform;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class WebProjectGenerator<T> {
  public abstract String getName();

  public abstract String getDescription();

  public abstract ProjectGeneratorPeer<T> createPeer();

  public abstract void generateProject(Project project, VirtualFile baseDir, T settings, Module module);

  public interface SettingsStateListener {
    void stateChanged(boolean validSettings);
  }
}
