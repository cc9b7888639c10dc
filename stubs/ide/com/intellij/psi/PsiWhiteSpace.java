// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): white space between elements.
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

public class PsiWhiteSpace extends PsiElement {
  public static final IElementType WHITE_SPACE = new IElementType("WHITE_SPACE");

  public PsiWhiteSpace(String text) {
    super(WHITE_SPACE, text);
  }
}
