// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): settings that cannot be applied.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) {
    super(message);
  }
}
