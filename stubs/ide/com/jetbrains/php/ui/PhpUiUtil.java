// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): PHP UI helpers. A settings dialog is
// recorded with the page it was given, built and reset as the dialog would (no window is shown).
package com.jetbrains.php.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PhpUiUtil {
  private static final List<Configurable> ourEdited = new CopyOnWriteArrayList<>();

  private PhpUiUtil() { }

  public static void editConfigurable(Project project, Configurable configurable) {
    configurable.createComponent();
    configurable.reset();
    ourEdited.add(configurable);
  }

  public static List<Configurable> getEdited() {
    return ourEdited;
  }
}
