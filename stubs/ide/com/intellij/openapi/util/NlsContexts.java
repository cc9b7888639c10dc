// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the annotations that mark user-visible strings.
package com.intellij.openapi.util;

public final class NlsContexts {
  private NlsContexts() { }

  public @interface DialogMessage { }

  public @interface NotificationTitle { }

  public @interface NotificationContent { }
}
