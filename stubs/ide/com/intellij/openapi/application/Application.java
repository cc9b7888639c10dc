// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the application. Write actions run at
// once on the calling thread; UI work goes to the Swing event thread.
package com.intellij.openapi.application;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

public final class Application {
  public void runWriteAction(Runnable action) {
    action.run();
  }

  public boolean isHeadlessEnvironment() {
    return GraphicsEnvironment.isHeadless();
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }
}
