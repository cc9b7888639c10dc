// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the kinds of notification.
package com.intellij.notification;

public enum NotificationType {
  INFORMATION, WARNING, ERROR
}
