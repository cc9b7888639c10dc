// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): collection helpers.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;

public final class ContainerUtil {
  private ContainerUtil() { }

  public static <T> boolean exists(T[] array, Condition<? super T> condition) {
    for (T t : array) {
      if (condition.value(t)) {
        return true;
      }
    }
    return false;
  }
}
