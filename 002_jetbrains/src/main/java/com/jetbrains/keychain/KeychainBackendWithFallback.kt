package com.jetbrains.keychain

/**
 * Keychain backend that writes to one backend, but reads from another one as a fallback
 */
class KeychainBackendWithFallback(val main: KeychainBackend, val readFallback: KeychainBackend) : KeychainBackend {
  override fun isAvailable(): Boolean = main.isAvailable()

  override val name: String
    get() = main.name

  override fun getPassword(service: String, account: String): String? {
    val mainResult = main.getPassword(service, account)

    return mainResult ?: readFallback.getPassword(service, account)
  }

  override fun setPassword(service: String, account: String, password: String) {
    main.setPassword(service, account, password)
    // An empty password acts as a delete, so it is also written to readFallback; otherwise the old
    // value would still be read there.
    if (password == "") {
      // This is fallback backend usable for reading, try to delete it
      readFallback.setPassword(service, account, "")
    }
  }
}
