// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): message dialogs. A dialog is recorded
// with the title and message it was given (the stand-in shows no window).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Messages {
  private static final List<String> ourShownErrors = new CopyOnWriteArrayList<>();

  private Messages() { }

  public static void showErrorDialog(Project project, String message, String title) {
    ourShownErrors.add(title + ": " + message);
  }

  /** The error dialogs shown so far, each as "title: message". */
  public static List<String> getShownErrors() {
    return ourShownErrors;
  }
}
