// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): string helpers.
package com.intellij.openapi.util.text;

public final class Strings {
  private Strings() { }

  public static boolean areSameInstance(String s1, String s2) {
    return s1 == s2;
  }
}
