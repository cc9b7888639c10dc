/*
 * Derives per-chunk keys from a base key by appending "-part-" and a zero-based index.
 */
package com.jetbrains.keychain

internal data class ChunkedCredentialsKey(override val value: String) : Key {

  companion object {

    private const val PART_SUFFIX = "-part-"

    /**
     * For three chunks of base "s-id" this gives "s-id-part-0" to "s-id-part-2"; zero or negative
     * counts give an empty list.
     */
    fun createKeysFrom(chunksCount: Int, key: BaseKey): List<ChunkedCredentialsKey> =
      (0..<chunksCount).map { index ->
        ChunkedCredentialsKey("${key.value}$PART_SUFFIX$index")
      }

    fun from(chunkNumber: Int, key: BaseKey): ChunkedCredentialsKey =
      ChunkedCredentialsKey(key.value + PART_SUFFIX + chunkNumber.toString())
  }

}
