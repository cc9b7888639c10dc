/*
 * Reads, writes and deletes Credential Manager entries through JNA bindings to Advapi32. A read
 * copies the blob out of the native CREDENTIALW before releasing it, and a write fills a
 * Credential structure whose blob points at native memory. An empty password means delete. A
 * missing entry reads as null, and deleting a missing entry is not an error. Any other failure
 * throws KeychainStorageFailed with the Windows error code.
 */
package com.jetbrains.keychain

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference

/** Windows Credential Manager: generic credentials named `<service>-<account>`, the password as UTF-8 bytes. */
class WindowsKeychainBackend : KeychainBackend {
  /**
   * Loaded lazily on the first credential call, because isAvailable never touches it, so the
   * backend can be built on a host without Advapi32.
   */
  private val advapi32 by lazy { Native.load("Advapi32", CredAdvapi32::class.java) }
  override val name: String = "windows-credentials"

  override fun isAvailable(): Boolean = Platform.isWindows()

  override fun getPassword(service: String, account: String): String? {
    val credential = PointerByReference()
    if (!advapi32.CredReadW(WString(target(service, account)), CRED_TYPE_GENERIC, 0, credential)) {
      // Not-found is the only failure that means "absent"; every other error code is reported.
      if (Native.getLastError() == ERROR_NOT_FOUND) return null
      throw KeychainBackend.KeychainStorageFailed("CredRead failed: ${Native.getLastError()}")
    }
    try {
      val read = Credential(credential.value).apply { read() }
      // A credential with no blob reads as an empty string, which stays distinct from the null
      // returned for a missing entry.
      return read.credentialBlob?.getByteArray(0, read.credentialBlobSize)?.decodeToString() ?: ""
    }
    finally {
      // The buffer belongs to Windows and is released even when reading or decoding throws.
      advapi32.CredFree(credential.value)
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    val target = target(service, account)
    if (password.isEmpty()) {
      if (!advapi32.CredDeleteW(WString(target), CRED_TYPE_GENERIC, 0) && Native.getLastError() != ERROR_NOT_FOUND) {
        throw KeychainBackend.KeychainStorageFailed("CredDelete failed: ${Native.getLastError()}")
      }
      return
    }
    val bytes = password.encodeToByteArray()
    // The UTF-8 bytes are copied into native memory for CredWriteW, and credentialBlobSize counts
    // bytes, not characters.
    val blob = Memory(bytes.size.toLong()).apply { write(0, bytes, 0, bytes.size) }
    val credential = Credential().apply {
      type = CRED_TYPE_GENERIC
      targetName = WString(target)
      credentialBlobSize = bytes.size
      credentialBlob = blob
      persist = CRED_PERSIST_LOCAL_MACHINE
      userName = WString(account)
    }
    if (!advapi32.CredWriteW(credential, 0)) {
      throw KeychainBackend.KeychainStorageFailed("CredWrite failed: ${Native.getLastError()}")
    }
  }

  private fun target(service: String, account: String) = BaseKey.from(service, account).value

  @Suppress("FunctionName")
  private interface CredAdvapi32 : Library {
    fun CredReadW(targetName: WString, type: Int, flags: Int, credential: PointerByReference): Boolean
    fun CredWriteW(credential: Credential, flags: Int): Boolean
    fun CredDeleteW(targetName: WString, type: Int, flags: Int): Boolean
    fun CredFree(buffer: Pointer)
  }

  /** `CREDENTIALW`. */
  @Structure.FieldOrder(
    "flags", "type", "targetName", "comment", "lastWritten", "credentialBlobSize", "credentialBlob",
    "persist", "attributeCount", "attributes", "targetAlias", "userName",
  )
  internal class Credential(pointer: Pointer? = null) : Structure(pointer) {
    @JvmField var flags: Int = 0
    @JvmField var type: Int = 0
    @JvmField var targetName: WString? = null
    @JvmField var comment: WString? = null
    @JvmField var lastWritten: Long = 0
    @JvmField var credentialBlobSize: Int = 0
    @JvmField var credentialBlob: Pointer? = null
    @JvmField var persist: Int = 0
    @JvmField var attributeCount: Int = 0
    @JvmField var attributes: Pointer? = null
    @JvmField var targetAlias: WString? = null
    @JvmField var userName: WString? = null
  }

  private companion object {
    const val CRED_TYPE_GENERIC = 1
    const val CRED_PERSIST_LOCAL_MACHINE = 2
    const val ERROR_NOT_FOUND = 1168
  }
}
