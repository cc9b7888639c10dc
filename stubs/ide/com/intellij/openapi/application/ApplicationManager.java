// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the running application.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static final Application ourApplication = new Application();

  private ApplicationManager() { }

  public static Application getApplication() {
    return ourApplication;
  }
}
