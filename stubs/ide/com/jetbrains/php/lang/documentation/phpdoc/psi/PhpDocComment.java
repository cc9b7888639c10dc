// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a PHPDoc comment (/** ... */).
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.psi.PsiComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

public class PhpDocComment extends PsiComment {
  public PhpDocComment(String text) {
    super(PhpTokenTypes.DOC_COMMENT, text);
  }
}
