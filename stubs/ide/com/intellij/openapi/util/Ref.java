// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a mutable holder of one value.
package com.intellij.openapi.util;

public final class Ref<T> {
  private T myValue;

  public Ref() { }

  public Ref(T value) {
    myValue = value;
  }

  public T get() {
    return myValue;
  }

  public void set(T value) {
    myValue = value;
  }

  public boolean isNull() {
    return myValue == null;
  }
}
