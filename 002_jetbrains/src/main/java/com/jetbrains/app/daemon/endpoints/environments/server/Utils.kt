/*
 * Maps stored environment and provider entities to the shared wire models, turning each id into a
 * string.
 */
package com.jetbrains.app.daemon.endpoints.environments.server

import com.jetbrains.app.daemon.endpoints.environments.shared.model.Environment
import com.jetbrains.app.daemon.endpoints.environments.shared.model.Provider
import com.jetbrains.app.environments.EnvironmentEntity
import com.jetbrains.app.environments.ProviderEntity

fun convert(environment: EnvironmentEntity): Environment {
  return Environment {
    id = environment.id.toString()
    name = environment.name
    // An environment links to its provider only through this string, which equals the id that
    // convert(ProviderEntity) produces for that provider.
    providerId = environment.provider.id.toString()
  }
}

fun convert(provider: ProviderEntity): Provider {
  return Provider {
    id = provider.id.toString()
    name = provider.name
  }
}
