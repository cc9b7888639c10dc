/*
 * Writes secrets through BackendKeychain into an InsecureKeychainBackend file and checks which
 * keys the file holds under the service object "s".
 */
package com.jetbrains.app.keychain

import com.jetbrains.keychain.InsecureKeychainBackend
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Test

class BackendKeychainTest {
  private val file = File(createTempDirectory("keychain").toFile(), ".securestorage")
  private val keychain = BackendKeychain(InsecureKeychainBackend(file))

  /**
   * Parses the file as JSON and returns the keys of its "s" object, or none.
   */
  private fun entries(): Set<String> = Json.parseToJsonElement(file.readText()).jsonObject["s"]?.jsonObject?.keys.orEmpty()

  @Test
  fun `a long secret is stored in parts, and a shorter one or a deletion removes them`() = runBlocking {
    // 701 two-byte characters plus 300 emoji of two UTF-16 units each, 1,301 units in all.
    val long = "é".repeat(701) + "\uD83D\uDE00".repeat(300) // a surrogate pair across the first part's end
    keychain.write("s", "k", long)
    assertEquals(LookupResult.Found(long), keychain.read("s", "k"))
    // A long value becomes numbered parts plus a count entry.
    assertEquals(setOf("s-k-part-0", "s-k-part-1", "s-k-chunks-count"), entries())

    keychain.write("s", "k", "short")
    assertEquals(LookupResult.Found("short"), keychain.read("s", "k"))
    // A short value is stored under its plain key, and the earlier parts and count are gone.
    assertEquals(setOf("k"), entries())

    keychain.write("s", "k", "")
    assertEquals(LookupResult.NotFound::class, keychain.read("s", "k")::class)
    // Writing an empty secret deletes the entry, leaving an empty JSON object in the file.
    assertEquals(emptyMap(), Json.parseToJsonElement(file.readText()) as JsonObject)
  }
}
