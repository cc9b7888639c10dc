// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the executor for non-urgent background
// work. It runs each task at once on the calling thread.
package com.intellij.util.concurrency;

import java.util.concurrent.Executor;

public final class NonUrgentExecutor implements Executor {
  private static final NonUrgentExecutor INSTANCE = new NonUrgentExecutor();

  public static NonUrgentExecutor getInstance() {
    return INSTANCE;
  }

  @Override
  public void execute(Runnable command) {
    command.run();
  }
}
