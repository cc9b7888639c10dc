/*
 * Wraps the WordPress settings panel as a settings step of the new-project wizard. It shows the
 * panel, re-validates after each edit and tells registered listeners whether the form is valid. On
 * request it turns the panel contents into generator settings.
 */
package com.jetbrains.php.wordpress.generation;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.php.wordpress.settings.WPDataService;
import com.jetbrains.php.wordpress.settings.WPSettingsPanel;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class WPCreateProjectForm {
  private final List<WebProjectGenerator.SettingsStateListener> myStateListeners = new ArrayList<>();
  private final WPSettingsPanel mySettingsPanel;
  private final JPanel myMainPanel = new JPanel();

  public WPCreateProjectForm() {
    mySettingsPanel = new WPSettingsPanel(null, false);
    myMainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    // One-cell grid with no insets; the panel is anchored to the top, stretched horizontally, with
    // a preferred height of 50.
    myMainPanel.add(mySettingsPanel.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH,
                                                                                  GridConstraints.FILL_HORIZONTAL, 3, 5,
                                                                                  new Dimension(-1, 50), null, null, 0, false));

    fireStateChanged();

    Runnable listener = () -> fireStateChanged();
    // The last used WordPress path is prefilled, and the change listener is attached after it, so
    // each later edit re-runs validation and notifies listeners.
    mySettingsPanel.setPath(WPDataService.getLastWPPath());
    mySettingsPanel.addComponentChangesListener(listener);
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  public JComponent getContentPane() {
    return myMainPanel;
  }

  public WPProjectGeneratorSettings getSettings() {
    // A fresh state marked enabled is filled from the panel, so the generated project starts with
    // the integration switched on.
    WPDataService.State state = new WPDataService.State();
    state.setEnabled(true);
    mySettingsPanel.apply(state);
    return new WPProjectGeneratorSettings(state);
  }

  public ValidationInfo validate() {
    String message = mySettingsPanel.getValidationMessage();
    return message == null ? null : new ValidationInfo(message);
  }

  public void addSettingsStateListener(WebProjectGenerator.SettingsStateListener stateListener) {
    myStateListeners.add(stateListener);
  }

  private void fireStateChanged() {
    // Validity is computed once and passed to every listener; a null ValidationInfo means the form
    // is valid.
    boolean validated = validate() == null;
    for (WebProjectGenerator.SettingsStateListener stateListener : myStateListeners) {
      stateListener.stateChanged(validated);
    }
  }

}
