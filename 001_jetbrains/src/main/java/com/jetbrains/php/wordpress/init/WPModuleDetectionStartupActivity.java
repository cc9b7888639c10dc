/*
 * A startup hook that passes the opened project straight to WPModuleDetectionManager, which does
 * all the work; nothing is checked here first.
 */
package com.jetbrains.php.wordpress.init;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import org.jetbrains.annotations.NotNull;

/**
 * Offers WordPress support when a project opens.
 */
public final class WPModuleDetectionStartupActivity implements StartupActivity {
  @Override
  public void runActivity(@NotNull Project project) {
    WPModuleDetectionManager.offerIntegrationSetup(project);
  }
}
