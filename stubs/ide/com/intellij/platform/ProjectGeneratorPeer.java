// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the wizard's side of a project generator:
// the form it shows, its validation and the settings it yields.
package com.intellij.platform;

import com.intellij.openapi.ui.ValidationInfo;

import javax.swing.JComponent;

public interface ProjectGeneratorPeer<T> {
  JComponent getComponent();

  T getSettings();

  ValidationInfo validate();

  void addSettingsStateListener(WebProjectGenerator.SettingsStateListener listener);
}
