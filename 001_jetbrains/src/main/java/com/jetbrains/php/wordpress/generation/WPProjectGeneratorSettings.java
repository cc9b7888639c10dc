/*
 * Carries the WordPress data-service state that the project form hands out through
 * WPProjectPeer.getSettings.
 */
package com.jetbrains.php.wordpress.generation;

import com.jetbrains.php.wordpress.settings.WPDataService;

public final class WPProjectGeneratorSettings {
  private final WPDataService.State myWPState;

  public WPProjectGeneratorSettings(WPDataService.State wpState) {
    myWPState = wpState;
  }

  public WPDataService.State getWPState() {
    return myWPState;
  }
}
