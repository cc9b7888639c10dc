package com.jetbrains.keychain

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import org.slf4j.LoggerFactory

/**
 * The freedesktop Secret Service (GNOME Keyring, KeePassXC, …) through libsecret over JNA. Entries
 * carry the attributes `service` and `account` of the schema [SCHEMA_NAME]. A call that takes longer
 * than [timeout] (an unlock prompt nobody answers) fails with [KeychainBackend.KeychainIsNotResponding].
 */
class LinuxLibsecretKeychainBackend private constructor(private val library: Libsecret?, private val timeout: Duration?) : KeychainBackend {
  private val logger = LoggerFactory.getLogger(LinuxLibsecretKeychainBackend::class.java)
  override val name: String = "linux-libsecret"

  private val schema = SecretSchema().apply {
    name = SCHEMA_NAME
    attributes[0].name = "service"
    attributes[1].name = "account"
    write()
  }

  override fun isAvailable(): Boolean = library != null && try {
    // A lookup answers (found or not) only when a Secret Service runs on the session bus.
    getPassword(SCHEMA_NAME, "availability-check")
    true
  }
  catch (e: Exception) {
    logger.warn("libsecret is not available", e)
    false
  }

  override fun getPassword(service: String, account: String): String? = call { lib, error ->
    lib.secret_password_lookup_sync(schema, null, error, "service", service, "account", account, null)?.let { password ->
      password.getString(0, "UTF-8").also { lib.secret_password_free(password) }
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    call { lib, error ->
      if (password.isEmpty()) lib.secret_password_clear_sync(schema, null, error, "service", service, "account", account, null)
      else lib.secret_password_store_sync(schema, null, "$service/$account", password, null, error, "service", service, "account", account, null)
    }
  }

  private fun <T> call(block: (Libsecret, PointerByReference) -> T): T {
    val lib = checkNotNull(library) { "libsecret is not loaded" }
    val run = {
      val error = PointerByReference()
      val result = block(lib, error)
      error.value?.let { gError ->
        // GError: a 32-bit domain, a 32-bit code, then the message.
        val message = gError.getPointer(8)?.getString(0, "UTF-8")
        lib.g_error_free(gError)
        throw KeychainBackend.KeychainStorageFailed("libsecret: $message")
      }
      result
    }
    if (timeout == null) return run()
    val executor = Executors.newSingleThreadExecutor { Thread(it, "libsecret").apply { isDaemon = true } }
    try {
      return executor.submit(run).get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }
    catch (e: TimeoutException) {
      throw KeychainBackend.KeychainIsNotResponding("libsecret did not answer in $timeout")
    }
    finally {
      executor.shutdownNow()
    }
  }

  @Suppress("FunctionName")
  internal interface Libsecret : Library {
    fun secret_password_lookup_sync(schema: SecretSchema, cancellable: Pointer?, error: PointerByReference, vararg attributes: String?): Pointer?
    fun secret_password_store_sync(schema: SecretSchema, collection: String?, label: String, password: String, cancellable: Pointer?, error: PointerByReference, vararg attributes: String?): Boolean
    fun secret_password_clear_sync(schema: SecretSchema, cancellable: Pointer?, error: PointerByReference, vararg attributes: String?): Boolean
    fun secret_password_free(password: Pointer)
    fun g_error_free(error: Pointer)
  }

  /** `SecretSchema`: a name, flags, 32 attributes (name and type; string is 0), then reserved fields. */
  @Structure.FieldOrder("name", "flags", "attributes", "reserved", "reserved1", "reserved2", "reserved3", "reserved4", "reserved5", "reserved6", "reserved7")
  internal class SecretSchema : Structure() {
    @JvmField var name: String? = null
    @JvmField var flags: Int = 0
    @JvmField var attributes: Array<SecretSchemaAttribute> = Array(32) { SecretSchemaAttribute() }
    @JvmField var reserved: Int = 0
    @JvmField var reserved1: Pointer? = null
    @JvmField var reserved2: Pointer? = null
    @JvmField var reserved3: Pointer? = null
    @JvmField var reserved4: Pointer? = null
    @JvmField var reserved5: Pointer? = null
    @JvmField var reserved6: Pointer? = null
    @JvmField var reserved7: Pointer? = null
  }

  @Structure.FieldOrder("name", "type")
  internal class SecretSchemaAttribute : Structure() {
    @JvmField var name: String? = null
    @JvmField var type: Int = 0
  }

  companion object {
    const val SCHEMA_NAME: String = "com.jetbrains.keychain.Password"

    /** The backend, unavailable when libsecret cannot be loaded. */
    fun tryCreate(timeout: Duration?): KeychainBackend {
      val library = try {
        // Strings go to libsecret as UTF-8, as they are read back, whatever the locale.
        Native.load("secret-1", Libsecret::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))
      }
      catch (e: Throwable) {
        LoggerFactory.getLogger(LinuxLibsecretKeychainBackend::class.java).info("libsecret is not loaded: $e")
        null
      }
      return LinuxLibsecretKeychainBackend(library, timeout)
    }
  }
}
