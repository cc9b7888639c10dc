// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): read actions.
package com.intellij.openapi.application;

public final class ReadAction {
  private ReadAction() { }

  public static NonBlockingReadAction<Void> nonBlocking(Runnable task) {
    return new NonBlockingReadAction<>(task);
  }
}
