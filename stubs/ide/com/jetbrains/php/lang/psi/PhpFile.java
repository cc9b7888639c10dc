// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): the PSI of a PHP file, a tiny one: a flat
// list of white space, PHPDoc comments, C-style comments, line comments (// and #) and the runs of
// other text between them, the first of which is the opening tag in a file that starts with one.
package com.jetbrains.php.lang.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

public class PhpFile extends PsiFile {
  public PhpFile(PsiManager manager, VirtualFile file) {
    super(manager, file);
    String text = getText();
    int start = 0;
    while (start < text.length()) {
      int end = start + 1;
      PsiElement child;
      if (Character.isWhitespace(text.charAt(start))) {
        while (end < text.length() && Character.isWhitespace(text.charAt(end))) end++;
        child = new PsiWhiteSpace(text.substring(start, end));
      }
      else if (text.startsWith("/*", start)) {
        end = text.indexOf("*/", start + 2);
        end = end < 0 ? text.length() : end + 2;
        String comment = text.substring(start, end);
        child = comment.startsWith("/**") && comment.length() > 4
                ? new PhpDocComment(comment) : new PsiComment(PhpTokenTypes.C_STYLE_COMMENT, comment);
      }
      else if (isLineCommentStart(text, start)) {
        end = text.indexOf('\n', start);
        end = end < 0 ? text.length() : end;
        child = new PsiComment(PhpTokenTypes.LINE_COMMENT, text.substring(start, end));
      }
      else {
        while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && !text.startsWith("/*", end)
               && !isLineCommentStart(text, end)) {
          end++;
        }
        child = new PsiElement(PhpTokenTypes.CODE, text.substring(start, end));
      }
      addChild(child);
      start = end;
    }
  }

  private static boolean isLineCommentStart(String text, int offset) {
    return text.startsWith("//", offset) || text.charAt(offset) == '#';
  }

  /** The first child that is not white space. */
  public PsiElement getFirstPsiChild() {
    PsiElement child = getFirstChild();
    return child instanceof PsiWhiteSpace ? PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true) : child;
  }
}
