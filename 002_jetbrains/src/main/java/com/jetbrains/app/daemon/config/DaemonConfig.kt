/*
 * Typed lookup of config values, where each key carries its own default.
 */
package com.jetbrains.app.daemon.config

public interface DaemonConfig {
  public operator fun <T : Any> get(key: DaemonConfigKey<T>): T
}
