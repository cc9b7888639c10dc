/*
 * Config with no values: every lookup returns the key's default.
 */
package com.jetbrains.app.daemon.config

internal object EmptyConfig : DaemonConfig {
  override fun <T : Any> get(key: DaemonConfigKey<T>): T = key.defaultValue
}
