// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a callback that returns false to stop.
package com.intellij.util;

public interface Processor<T> {
  boolean process(T t);
}
