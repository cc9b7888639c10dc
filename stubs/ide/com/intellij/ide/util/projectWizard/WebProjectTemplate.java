// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a project template of the new-project wizard.
package com.intellij.ide.util.projectWizard;

import com.intellij.platform.WebProjectGenerator;

import javax.swing.Icon;

public abstract class WebProjectTemplate<T> extends WebProjectGenerator<T> {
  public abstract String getId();

  public abstract Icon getIcon();
}
