/*
 * Names the entry that stores a credential's chunk count as the base key plus "-chunks-count"; the
 * private constructor and copy keep value and baseKey consistent.
 */
package com.jetbrains.keychain

@ConsistentCopyVisibility
internal data class ChunksCountKey private constructor(override val value: String, val baseKey: BaseKey) : Key {
  companion object {
    const val SUFFIX = "-chunks-count"

    fun from(baseKey: BaseKey): ChunksCountKey = ChunksCountKey("${baseKey.value}$SUFFIX", baseKey)

    fun from(service: String, id: String): ChunksCountKey = from(BaseKey.from(service, id))
  }
}
