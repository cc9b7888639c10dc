/*
 * Looks up user-visible text by key in the messages.WPBundle resource bundle and fills in its
 * placeholders.
 */
package com.jetbrains.php.wordpress;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.PropertyKey;

public final class WPBundle {
  @NonNls private static final String BUNDLE = "messages.WPBundle";

  private WPBundle() { }

  public static @Nls String message(@PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
    String text = ResourceBundle.getBundle(BUNDLE).getString(key);
    // Without params the text comes back raw, so its single quotes are not consumed by
    // MessageFormat; with params, {0}-style placeholders are filled.
    return params.length == 0 ? text : MessageFormat.format(text, params);
  }
}
