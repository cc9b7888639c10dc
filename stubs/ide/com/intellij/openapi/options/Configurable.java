// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a settings page.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  void reset();
}
