@file:JvmName("JetBrainsAppDiscoveryResponseKt")

package com.jetbrains.app.daemon.endpoints.test.shared.model

/** Builds a [JetBrainsAppDiscoveryResponse] using the given builder block. */
public fun JetBrainsAppDiscoveryResponse(block: JetBrainsAppDiscoveryResponse.Builder.() -> Unit): JetBrainsAppDiscoveryResponse {
  // build() is internal, so outside this module this function is how a Builder gets finished.
  return JetBrainsAppDiscoveryResponse.Builder().apply(block).build()
}
