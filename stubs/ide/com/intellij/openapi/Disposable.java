// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): something to release.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
