/*
 * Singleton local environment, tied to the provider with id local.
 */
package com.jetbrains.app.environments

import com.jetbrains.rhizomedb.ChangeScope

class LocalEnvironmentEntity(override val eid: Int) : EnvironmentEntity() {
  companion object : EnvironmentEntity.Type<LocalEnvironmentEntity>(
    clazz = LocalEnvironmentEntity.Companion::class,
    cons = ::LocalEnvironmentEntity,
  ) {
    val PROVIDER_ID = ProviderId("local")

    context(_: ChangeScope)
    fun upsert(): LocalEnvironmentEntity {
      // Upserts the local provider first, then reuses an existing local environment or creates one
      // named Local that references it.
      val provider = ProviderEntity.upsert(PROVIDER_ID, "Local")
      return singleOrNull() ?: new {
        it.fill("Local", provider)
      }
    }
  }
}
