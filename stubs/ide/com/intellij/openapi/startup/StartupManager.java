// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): project startup. A stand-in project is
// initialized as soon as it is opened, so work waiting for that runs at once.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public final class StartupManager {
  private StartupManager() { }

  public static StartupManager getInstance(Project project) {
    return new StartupManager();
  }

  public void runWhenProjectIsInitialized(Runnable action) {
    action.run();
  }
}
