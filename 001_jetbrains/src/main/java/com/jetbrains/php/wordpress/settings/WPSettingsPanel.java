/*
 * Lays out a two-row form: a label and a text field for a folder path, and under the field a red
 * message from WPUtil.validateWPFolder on the trimmed path. Each edit of the field's document
 * refreshes that message first and then runs the registered change listeners. apply copies the
 * trimmed path into a WPDataService.State and leaves its enabled flag alone.
 */
package com.jetbrains.php.wordpress.settings;

import com.intellij.openapi.project.Project;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.php.wordpress.WPBundle;
import com.jetbrains.php.wordpress.WPUtil;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.Nullable;

/**
 * The WordPress installation path with its validation. With a project, the field starts at that
 * project's WordPress path; the validation message is shown under the field only when asked for.
 */
public class WPSettingsPanel {
  /**
   * Each document change runs these in the order they were added, after the message is refreshed.
   */
  private final List<Runnable> myListeners = new ArrayList<>();
  private final JPanel myMainPanel = new JPanel();
  private final JLabel myPathLabel = new JLabel(WPBundle.message("wp.settings.path"));
  private final JTextField myPathField = new JTextField();
  private final JLabel myValidationLabel = new JLabel();

  public WPSettingsPanel(@Nullable Project project, boolean showValidationMessage) {
    // Two rows and two columns: the label and the field share row 0, and the message sits in row 1
    // under the field's column.
    myMainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel.add(myPathLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0,
                                                     null, null, null, 0, false));
    // Horizontal size policy 6 lets the field grow with the panel, while the label's 0 keeps it
    // fixed.
    myMainPanel.add(myPathField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, 0,
                                                     null, null, null, 0, false));
    myValidationLabel.setForeground(Color.RED);
    // The message text is still kept up to date while this label is hidden.
    myValidationLabel.setVisible(showValidationMessage);
    myMainPanel.add(myValidationLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, 0,
                                                           null, null, null, 0, false));
    if (project != null) {
      setPath(WPDataService.getInstance(project).getState().getWPPath());
    }
    // This runs directly because the listener below is not attached yet, so filling the field from
    // the project fires no events.
    updateValidationMessage();
    myPathField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        pathChanged();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        pathChanged();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        pathChanged();
      }
    });
  }

  private void pathChanged() {
    updateValidationMessage();
    for (Runnable listener : myListeners) {
      listener.run();
    }
  }

  private void updateValidationMessage() {
    String message = getValidationMessage();
    // A space instead of empty text keeps the label one line tall, so the form does not shift as
    // the message comes and goes.
    myValidationLabel.setText(message == null ? " " : message);
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  public void addComponentChangesListener(Runnable listener) {
    myListeners.add(listener);
  }

  public void setPath(@Nullable String path) {
    myPathField.setText(path);
  }

  /**
   * Every caller gets the trimmed text, so validation and apply ignore surrounding spaces.
   */
  public String getPath() {
    return myPathField.getText().trim();
  }

  public void setEnabled(boolean enabled) {
    myPathLabel.setEnabled(enabled);
    myPathField.setEnabled(enabled);
    myValidationLabel.setEnabled(enabled);
  }

  /**
   * Null when the path is a WordPress installation folder.
   */
  public @Nullable String getValidationMessage() {
    return WPUtil.validateWPFolder(getPath());
  }

  public void apply(WPDataService.State state) {
    state.setWPPath(getPath());
  }
}
