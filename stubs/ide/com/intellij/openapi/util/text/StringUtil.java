// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): string helpers.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class StringUtil {
  private StringUtil() { }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.isBlank();
  }

  /** The words of the text: its runs of letters and digits. */
  public static List<String> getWordsIn(String text) {
    List<String> words = new ArrayList<>();
    int start = -1;
    for (int i = 0; i <= text.length(); i++) {
      boolean inWord = i < text.length() && Character.isLetterOrDigit(text.charAt(i));
      if (inWord && start < 0) {
        start = i;
      }
      else if (!inWord && start >= 0) {
        words.add(text.substring(start, i));
        start = -1;
      }
    }
    return words;
  }

  public static String join(Collection<String> strings, String separator) {
    return String.join(separator, strings);
  }

  /** Capitalizes the first letter of each word. */
  public static String wordsToBeginFromUpperCase(String s) {
    StringBuilder result = new StringBuilder(s.length());
    boolean wordStart = true;
    for (char c : s.toCharArray()) {
      result.append(wordStart ? Character.toUpperCase(c) : c);
      wordStart = !Character.isLetterOrDigit(c);
    }
    return result.toString();
  }
}
