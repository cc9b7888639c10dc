// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): where in files a text search looks.
package com.intellij.psi.search;

public interface UsageSearchContext {
  short IN_COMMENTS = 2;
  short ANY = 0xFF;
}
