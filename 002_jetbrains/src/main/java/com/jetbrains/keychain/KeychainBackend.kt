package com.jetbrains.keychain

/**
 * Wrapper API over system keychains, to simplify usages of the keychain
 */
interface KeychainBackend {
  /**
   * selectBackend calls this before choosing; backends reporting false are skipped, except the
   * fallback.
   */
  fun isAvailable(): Boolean

  val name: String

  fun getPassword(service: String, account: String): String?

  fun setPassword(service: String, account: String, password: String)

  class KeychainIsNotResponding(message: String) : RuntimeException(message)
  class KeychainStorageFailed(message: String) : RuntimeException(message)
}
