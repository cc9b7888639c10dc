// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a read action for a background executor.
// The stand-in IDE takes no read lock and never indexes, so it is always in smart mode, and the
// task runs on the given executor when submitted.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import java.util.concurrent.Executor;

public final class NonBlockingReadAction<T> {
  private final Runnable myTask;

  NonBlockingReadAction(Runnable task) {
    myTask = task;
  }

  public NonBlockingReadAction<T> expireWith(Disposable parentDisposable) {
    return this;
  }

  public NonBlockingReadAction<T> inSmartMode(Project project) {
    return this;
  }

  public void submit(Executor executor) {
    executor.execute(myTask);
  }
}
