package com.jetbrains.php.wordpress.settings;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The WordPress settings of a project (a project service): whether WordPress support is on and
 * where WordPress is installed.
 */
public final class WPDataService implements Disposable {
  private static volatile String ourLastWPPath;

  private State myState = new State();
  private boolean myDoNotAskAgain;

  public static WPDataService getInstance(Project project) {
    return project.getService(WPDataService.class);
  }

  /**
   * The WordPress folder of the last enabled state set in any project, or null.
   */
  public static @Nullable String getLastWPPath() {
    return ourLastWPPath;
  }

  public @NotNull State getState() {
    return myState;
  }

  public void setState(@NotNull State state) {
    myState = state;
    if (state.isEnabled() && !StringUtil.isEmptyOrSpaces(state.getWPPath())) {
      ourLastWPPath = state.getWPPath();
    }
  }

  public boolean isEnabled() {
    return myState.isEnabled();
  }

  /**
   * True once the user has applied the settings page with WordPress support off.
   */
  public boolean doNotAskAgain() {
    return myDoNotAskAgain;
  }

  void setDoNotAskAgain(boolean doNotAskAgain) {
    myDoNotAskAgain = doNotAskAgain;
  }

  @Override
  public void dispose() {
  }

  public static final class State {
    private boolean myEnabled;
    private String myWPPath;

    public boolean isEnabled() {
      return myEnabled;
    }

    public void setEnabled(boolean enabled) {
      myEnabled = enabled;
    }

    public String getWPPath() {
      return myWPPath;
    }

    public void setWPPath(String WPPath) {
      myWPPath = WPPath;
    }
  }
}
