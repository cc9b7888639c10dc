/*
 * Pairs a chunk key with the bytes read for it, possibly null.
 */
package com.jetbrains.keychain

internal data class ChunkedKeyLoadingResult(val key: ChunkedCredentialsKey, val value: ByteArray?)
