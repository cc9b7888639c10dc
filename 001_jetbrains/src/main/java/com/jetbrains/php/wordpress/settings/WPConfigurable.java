/*
 * Shows, compares, saves and reloads a project's WordPress settings held by WPDataService.
 * createComponent builds the checkbox and panel that isModified, apply and reset then use, so it
 * must run before them. apply builds a fresh State and rejects it when WPUtil.isValid fails, and
 * reset copies the stored state back into the widgets.
 */
package com.jetbrains.php.wordpress.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.php.wordpress.WPBundle;
import com.jetbrains.php.wordpress.WPUtil;

import java.awt.Insets;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The WordPress settings page of a project: the enable checkbox over the settings panel, which is
 * enabled with the checkbox.
 */
public class WPConfigurable implements Configurable {
  private final Project myProject;
  protected JCheckBox myEnabledCheckBox;
  private WPSettingsPanel mySettingsPanel;

  public WPConfigurable(Project project) {
    myProject = project;
  }

  @Override
  public String getDisplayName() {
    return WPBundle.message("wp.settings.display.name");
  }

  @Override
  public JComponent createComponent() {
    myEnabledCheckBox = new JCheckBox(WPBundle.message("wp.settings.enable"));
    // Toggling the checkbox enables or disables the panel at once, not only on reset.
    myEnabledCheckBox.addActionListener(e -> updateSettingsPanelEnabled());
    mySettingsPanel = new WPSettingsPanel(myProject, true);
    // Three rows in one column: the checkbox, the panel filling the width, and an empty panel that
    // grows vertically to keep both at the top.
    JPanel panel = new JPanel(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel.add(myEnabledCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0,
                                                     null, null, null, 0, false));
    panel.add(mySettingsPanel.$$$getRootComponent$$$(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTH,
                                                                            GridConstraints.FILL_HORIZONTAL, 3, 0, null, null, null, 0, false));
    panel.add(new JPanel(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6,
                                                null, null, null, 0, false));
    return panel;
  }

  @Override
  public boolean isModified() {
    WPDataService.State state = WPDataService.getInstance(myProject).getState();
    // A null stored path counts as empty, so an empty field against no saved path is not a change.
    return myEnabledCheckBox.isSelected() != state.isEnabled() || !mySettingsPanel.getPath().equals(Objects.toString(state.getWPPath(), ""));
  }

  @Override
  public void apply() throws ConfigurationException {
    WPDataService.State state = new WPDataService.State();
    state.setEnabled(myEnabledCheckBox.isSelected());
    // The panel writes its path into the new state; only then can validity be judged.
    mySettingsPanel.apply(state);
    if (!WPUtil.isValid(state)) {
      // Nothing is stored when validation fails, since setState comes after this check.
      throw new ConfigurationException(mySettingsPanel.getValidationMessage());
    }
    WPDataService dataService = WPDataService.getInstance(myProject);
    dataService.setState(state);
    // Disabling WordPress here also sets do-not-ask-again, and enabling it clears that flag.
    dataService.setDoNotAskAgain(!state.isEnabled());
  }

  @Override
  public void reset() {
    WPDataService.State state = WPDataService.getInstance(myProject).getState();
    myEnabledCheckBox.setSelected(state.isEnabled());
    mySettingsPanel.setPath(state.getWPPath());
    // setSelected fires no action event, so the panel's enabled state is synced by hand.
    updateSettingsPanelEnabled();
  }

  protected void updateSettingsPanelEnabled() {
    mySettingsPanel.setEnabled(myEnabledCheckBox.isSelected());
  }
}
