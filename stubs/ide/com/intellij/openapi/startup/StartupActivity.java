// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): work a plug-in registers to run when a
// project has opened (a postStartupActivity in plugin.xml).
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
  void runActivity(Project project);
}
