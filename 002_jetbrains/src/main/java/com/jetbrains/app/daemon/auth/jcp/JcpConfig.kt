/*
 * Keeps one JCP configuration entity with a required reference to the base URL secret and a
 * transient cached environment. `getOrCreate` returns the existing entity, or builds one with the
 * default URL inside a change scope. `resolveEnvironment` returns the cached environment if set.
 * Otherwise it reads the base URL, fetches the environment over HTTP, and caches it in a change
 * before returning it.
 */
package com.jetbrains.app.daemon.auth.jcp

import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.set
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import fleet.util.singleOrNullOrThrow
import io.ktor.client.HttpClient

data class JcpConfig(override val eid: EID) : Entity {
  val baseUrl: JcpBaseUrl by baseUrlAttr
  val environmentOrNull: JcpEnvironment? by environmentAttr

  context(_: ChangeScope)
  fun setEnvironment(environment: JcpEnvironment) {
    set(environmentAttr, environment)
  }

  context(_: ChangeScope)
  fun clearEnvironment() {
    set(environmentAttr, null)
  }

  suspend fun baseUrlValue(): String {
    // Unlike `JcpBaseUrl.value`, which returns a `Result`, this throws when reading the secret
    // fails.
    return baseUrl.value().getOrThrow()
  }

  // Uses the cached environment if present, otherwise fetches it and stores it.
  suspend fun resolveEnvironment(httpClient: HttpClient): JcpEnvironment {
    environmentOrNull?.let {
      return it
    }

    val baseUrl = baseUrlValue()
    val environment = httpClient.getJcpEnvironment(baseUrl)
    // The environment is stored only after the fetch returns, so a failed request leaves the cache
    // empty and the next call fetches again.
    change {
      setEnvironment(environment)
    }
    return environment
  }

  suspend fun resolveEnvironment(httpClientProvider: HttpClientProvider): JcpEnvironment {
    environmentOrNull?.let {
      return it
    }

    // The cache is checked first, so a client is created only when a fetch is needed, and `use`
    // closes it afterwards.
    return httpClientProvider.httpClient().use { httpClient ->
      resolveEnvironment(httpClient)
    }
  }

  companion object : DurableEntityType<JcpConfig>("jcp-config", "", ::JcpConfig) {
    internal const val baseUrlDefault: String = "https://api.jetbrains.cloud"

    private val baseUrlAttr = requiredRef<JcpBaseUrl>("baseUrl", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    // Not persisted; only caches the resolved environment.
    private val environmentAttr = optionalTransient<JcpEnvironment>("environment")

    context(_: ChangeScope)
    fun getOrCreate(): JcpConfig {
      return current() ?: create(baseUrlDefault)
    }

    fun current(): JcpConfig? {
      return all().singleOrNullOrThrow()
    }

    context(_: ChangeScope)
    private fun create(baseUrl: String): JcpConfig {
      return new {
        // This tags the config with the daemon storage key, the same key its base URL secret is
        // created with.
        it.set(Durable.storageKeyAttr, daemonStorageKey)
        it.set(baseUrlAttr, with(JcpBaseUrl) {
          create(baseUrl = baseUrl)
        })
      }
    }
  }
}
