// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a node of a syntax tree.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface ASTNode {
  IElementType getElementType();
}
