/*
 * Helpers for the WordPress integration: they check that a path looks like a WordPress install,
 * report the result as a dialog message or as a whole-settings check, and post notifications whose
 * actions are built from the notification itself.
 */
package com.jetbrains.php.wordpress;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class WPUtil {
  private WPUtil() { }

  /**
   * A path counts as a WordPress root only when it is non-blank, resolves to an existing local
   * directory, and contains both wp-admin and wp-includes entries.
   */
  private static boolean isWPFolderValid(String wpPath) {
    if (StringUtil.isEmptyOrSpaces(wpPath)) {
      return false;
    }
    VirtualFile wpRoot = LocalFileSystem.getInstance().findFileByPath(wpPath);
    if (wpRoot == null || !wpRoot.isDirectory()) {
      return false;
    }
    return VfsUtil.findRelativeFile(wpRoot, "wp-admin") != null &&
           VfsUtil.findRelativeFile(wpRoot, "wp-includes") != null;
  }

  public static @NlsContexts.DialogMessage @Nullable String validateWPFolder(String wpPath) {
    // Returns null on success, so callers treat any non-null string as the error to show.
    return isWPFolderValid(wpPath) ? null : WPBundle.message("wp.settings.validate.directory.message");
  }

  public static boolean isValid(WPDataService.State state) {
    // With the integration disabled the path is irrelevant, so the state is valid whatever it
    // holds.
    if (!state.isEnabled()) {
      return true;
    }
    return isWPFolderValid(state.getWPPath());
  }

  public static void notifyGlobally(@Nullable Project project,
                                    @NlsContexts.NotificationTitle String title,
                                    @NlsContexts.NotificationContent String text,
                                    NotificationType type,
                                    Function<Notification, AnAction>... actions) {
    Notification notification = new Notification("WordPress", title, text, type);
    // Each generator is given the notification so the action it builds can act on it; actions are
    // added in argument order.
    for (Function<Notification, AnAction> actionGenerator : actions) {
      AnAction action = actionGenerator.apply(notification);
      notification.addAction(action);
    }
    notification.setSuggestionType(true);
    notification.notify(project);
  }

}
