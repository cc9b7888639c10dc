/*
 * A service and account map to one file. A read decrypts the file's bytes and a write encrypts the
 * password's UTF-8 bytes. An empty password removes the file, so reading it back gives null rather
 * than an empty string.
 */
package com.jetbrains.keychain

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Crypt32Util
import java.net.URLEncoder
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

/**
 * Windows: each password in its own file under `<appLocalData>/credentials`, encrypted with DPAPI
 * for the current user.
 */
class WindowsDpapiBackend(appLocalData: Path) : KeychainBackend {
  private val directory = appLocalData.resolve("credentials")
  override val name: String = "windows-dpapi"

  override fun isAvailable(): Boolean = Platform.isWindows()

  override fun getPassword(service: String, account: String): String? =
    file(service, account).takeIf { it.exists() }?.let { Crypt32Util.cryptUnprotectData(it.readBytes()).decodeToString() }

  override fun setPassword(service: String, account: String, password: String) {
    val file = file(service, account)
    if (password.isEmpty()) {
      file.deleteIfExists()
      return
    }
    // The folder is created only on a write, so a read before any write finds no file and returns
    // null.
    directory.createDirectories()
    file.writeBytes(Crypt32Util.cryptProtectData(password.encodeToByteArray()))
  }

  /**
   * URL-encoding keeps characters such as slashes and colons out of the file name while distinct
   * keys stay distinct.
   */
  private fun file(service: String, account: String): Path =
    directory.resolve(URLEncoder.encode(BaseKey.from(service, account).value, Charsets.UTF_8))
}
