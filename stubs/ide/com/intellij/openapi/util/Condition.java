// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a predicate.
package com.intellij.openapi.util;

public interface Condition<T> {
  boolean value(T t);
}
