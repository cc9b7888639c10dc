// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the type of a PSI element.
package com.intellij.psi.tree;

public class IElementType {
  private final String myDebugName;

  public IElementType(String debugName) {
    myDebugName = debugName;
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
