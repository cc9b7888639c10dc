// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): an element of a tiny PSI tree: a typed
// piece of text with children and a next sibling. The element is its own syntax node.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;

public class PsiElement implements ASTNode {
  private final IElementType myType;
  private final String myText;
  private PsiElement myFirstChild;
  private PsiElement myLastChild;
  private PsiElement myNextSibling;

  public PsiElement(IElementType type, String text) {
    myType = type;
    myText = text;
  }

  public String getText() {
    return myText;
  }

  public PsiElement getFirstChild() {
    return myFirstChild;
  }

  public PsiElement getNextSibling() {
    return myNextSibling;
  }

  public ASTNode getNode() {
    return this;
  }

  @Override
  public IElementType getElementType() {
    return myType;
  }

  protected void addChild(PsiElement child) {
    if (myLastChild == null) {
      myFirstChild = child;
    }
    else {
      myLastChild.myNextSibling = child;
    }
    myLastChild = child;
  }
}
