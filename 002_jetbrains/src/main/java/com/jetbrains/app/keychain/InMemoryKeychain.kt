/*
 * Implements Keychain with a concurrent map keyed by the (service, key) pair, so concurrent reads
 * and writes need no extra locking.
 */
package com.jetbrains.app.keychain

import java.util.concurrent.ConcurrentHashMap

class InMemoryKeychain : Keychain {
    private val storage = ConcurrentHashMap<Pair<String, String>, String>()

    override suspend fun read(
        service: String,
        key: String,
    ): LookupResult<String> {
        val storageKey = service to key
        val value = storage[storageKey]

        // A missing key yields null, and write never stores an empty string, so NotFound here
        // means there is no entry.
        return if (value.isNullOrEmpty()) {
            LookupResult.NotFound("not found")
        } else {
            LookupResult.Found(value)
        }
    }

    override suspend fun write(
        service: String,
        key: String,
        secret: String,
    ) {
        val storageKey = service to key

        // An empty secret removes the stored entry
        if (secret.isNotEmpty()) {
            storage[storageKey] = secret
        } else {
            storage.remove(storageKey)
        }
    }
}
