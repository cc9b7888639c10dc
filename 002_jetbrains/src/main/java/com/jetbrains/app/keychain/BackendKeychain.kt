package com.jetbrains.app.keychain

import com.jetbrains.app.logger.warn
import com.jetbrains.keychain.BaseKey
import com.jetbrains.keychain.ChunkedCredentialsKey
import com.jetbrains.keychain.ChunkedKeyLoadingResult
import com.jetbrains.keychain.ChunksCountKey
import com.jetbrains.keychain.KeychainBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Longest part stored in one entry: 2,400 bytes of UTF-8 at most, within what every backend takes. */
private const val CHUNK_LENGTH = 800

/**
 * The daemon's [Keychain] over a system [KeychainBackend] (see `selectBackend`). A secret longer than
 * [CHUNK_LENGTH] is stored in parts (`<service>-<key>-part-<n>`) with their count
 * (`<service>-<key>-chunks-count`); an empty or missing entry is [LookupResult.NotFound], a
 * backend's failure [LookupResult.Unavailable].
 */
class BackendKeychain(private val backend: KeychainBackend) : Keychain {
  override suspend fun read(service: String, key: String): LookupResult<String> = withContext(Dispatchers.IO) {
    try {
      val baseKey = BaseKey.from(service, key)
      val count = backend.getPassword(service, ChunksCountKey.from(baseKey).value)?.toIntOrNull()
      if (count == null) {
        val value = backend.getPassword(service, key)
        if (value.isNullOrEmpty()) LookupResult.NotFound("No '$key' in '$service' (${backend.name})") else LookupResult.Found(value)
      }
      else {
        val chunks = ChunkedCredentialsKey.createKeysFrom(count, baseKey).map { chunkKey ->
          ChunkedKeyLoadingResult(chunkKey, backend.getPassword(service, chunkKey.value)?.takeIf { it.isNotEmpty() }?.toByteArray())
        }
        val missing = chunks.filter { it.value == null }
        if (missing.isNotEmpty()) LookupResult.NotFound("Missing parts of '$key' in '$service' (${backend.name}): ${missing.map { it.key.value }}")
        else LookupResult.Found(chunks.fold(ByteArray(0)) { bytes, chunk -> bytes + chunk.value!! }.decodeToString())
      }
    }
    catch (e: Exception) {
      LookupResult.Unavailable("${backend.name}: $e")
    }
  }

  override suspend fun write(service: String, key: String, secret: String) = withContext(Dispatchers.IO) {
    try {
      val baseKey = BaseKey.from(service, key)
      val countKey = ChunksCountKey.from(baseKey).value
      val oldCount = backend.getPassword(service, countKey)?.toIntOrNull() ?: 0
      val chunks = chunks(secret)
      if (chunks.size <= 1) {
        backend.setPassword(service, key, secret)
      }
      else {
        chunks.forEachIndexed { index, chunk -> backend.setPassword(service, ChunkedCredentialsKey.from(index, baseKey).value, chunk) }
        backend.setPassword(service, countKey, chunks.size.toString())
        backend.setPassword(service, key, "")
      }
      // Parts of an earlier, longer value are removed, and their count with them when there are no parts now.
      val newCount = if (chunks.size <= 1) 0 else chunks.size
      for (index in newCount..<oldCount) backend.setPassword(service, ChunkedCredentialsKey.from(index, baseKey).value, "")
      if (newCount == 0 && oldCount > 0) backend.setPassword(service, countKey, "")
    }
    catch (e: Exception) {
      LOG.warn("Failed to write '$key' of '$service' to ${backend.name}", e)
    }
  }

  /** Parts of at most [CHUNK_LENGTH] chars, never splitting a surrogate pair. */
  private fun chunks(secret: String): List<String> = buildList {
    var start = 0
    while (start < secret.length) {
      var end = minOf(start + CHUNK_LENGTH, secret.length)
      if (end < secret.length && secret[end - 1].isHighSurrogate()) end--
      add(secret.substring(start, end))
      start = end
    }
  }
}
