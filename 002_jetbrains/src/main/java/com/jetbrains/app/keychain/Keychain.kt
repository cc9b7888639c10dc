package com.jetbrains.app.keychain

/**
 * Secrets are addressed by the pair of service and key.
 */
interface Keychain {
    /**
     * Fetches the secret from the keychain.
     */
    suspend fun read(service: String, key: String): LookupResult<String>

    /**
     * Writes the secret to the keychain.
     */
    suspend fun write(service: String, key: String, secret: String)
}
