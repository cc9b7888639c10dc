package com.jetbrains.keychain

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The last resort when no system keychain answers: the passwords in a plain JSON file
 * (`{"<service>": {"<account>": "<password>"}}`) that only its owner may read. Not encrypted.
 */
class InsecureKeychainBackend(private val file: File) : KeychainBackend {
  override val name: String = "insecure-file"

  private val serializer = MapSerializer(String.serializer(), MapSerializer(String.serializer(), String.serializer()))

  override fun isAvailable(): Boolean = true

  @Synchronized
  override fun getPassword(service: String, account: String): String? = load()[service]?.get(account)

  @Synchronized
  override fun setPassword(service: String, account: String, password: String) {
    val entries = load().mapValues { it.value.toMutableMap() }.toMutableMap()
    val accounts = entries.getOrPut(service) { mutableMapOf() }
    if (password.isEmpty()) accounts.remove(account) else accounts[account] = password
    if (accounts.isEmpty()) entries.remove(service)
    file.parentFile?.mkdirs()
    // A new temporary file is readable by its owner only.
    val temp = Files.createTempFile(file.absoluteFile.parentFile.toPath(), file.name, ".tmp")
    Files.writeString(temp, Json.encodeToString(serializer, entries))
    Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }

  private fun load(): Map<String, Map<String, String>> =
    if (file.exists()) Json.decodeFromString(serializer, file.readText()) else emptyMap()
}
