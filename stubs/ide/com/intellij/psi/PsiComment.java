// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a comment.
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

public class PsiComment extends PsiElement {
  public PsiComment(IElementType type, String text) {
    super(type, text);
  }
}
