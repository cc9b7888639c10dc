/*
 * Every wizard call is forwarded to one WPCreateProjectForm. The wizard shows its pane, and the
 * settings, validation and state listeners all come from that same form.
 */
package com.jetbrains.php.wordpress.generation;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.WebProjectGenerator;

import javax.swing.JComponent;

/**
 * The new-project wizard's side of the generator: it shows the project form.
 */
public class WPProjectPeer implements ProjectGeneratorPeer<WPProjectGeneratorSettings> {
  /**
   * Created once per peer, so the component shown and the settings read back are from the same
   * form.
   */
  private final WPCreateProjectForm myForm = new WPCreateProjectForm();

  @Override
  public JComponent getComponent() {
    return myForm.getContentPane();
  }

  @Override
  public WPProjectGeneratorSettings getSettings() {
    return myForm.getSettings();
  }

  @Override
  public ValidationInfo validate() {
    return myForm.validate();
  }

  @Override
  public void addSettingsStateListener(WebProjectGenerator.SettingsStateListener listener) {
    myForm.addSettingsStateListener(listener);
  }
}
