// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): PHP PSI helpers.
package com.jetbrains.php.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

public final class PhpPsiUtil {
  private PhpPsiUtil() { }

  /** The next sibling that is not white space; with strict false, the element itself may be it. */
  public static PsiElement getNextSiblingIgnoreWhitespace(PsiElement element, boolean strict) {
    PsiElement sibling = strict ? element.getNextSibling() : element;
    while (sibling instanceof PsiWhiteSpace) {
      sibling = sibling.getNextSibling();
    }
    return sibling;
  }
}
