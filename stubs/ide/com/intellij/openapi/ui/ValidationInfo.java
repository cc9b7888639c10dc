// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a validation problem to show the user.
package com.intellij.openapi.ui;

public final class ValidationInfo {
  public final String message;

  public ValidationInfo(String message) {
    this.message = message;
  }
}
