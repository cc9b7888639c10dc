// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the PHP token types of the tiny PHP PSI.
package com.jetbrains.php.lang.lexer;

import com.intellij.psi.tree.IElementType;

public interface PhpTokenTypes {
  IElementType C_STYLE_COMMENT = new IElementType("C_STYLE_COMMENT");
  IElementType DOC_COMMENT = new IElementType("DOC_COMMENT");
  IElementType LINE_COMMENT = new IElementType("LINE_COMMENT");
  /** Any other run of text: the opening tag, code, HTML. */
  IElementType CODE = new IElementType("CODE");
}
