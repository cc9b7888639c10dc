package com.jetbrains.app.keychain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityBuilder
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.StorageKey
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/**
 * A kind of secret: its entities keep where the secret lives in the keychain (service and account),
 * and are saved with their storage; the secret itself is only in the keychain and in the transient
 * [stateAttr], which [handleSecrets] fills from the keychain and mirrors back to it.
 */
abstract class KeychainSecretEntityType<E : KeychainSecret<V>, V>(
  ident: String,
  ctor: (EID) -> E,
  val serializer: KSerializer<V>,
) : DurableEntityType<E>(ident, "", ctor) {
  val serviceIdAttr = requiredValue("serviceId", String.serializer())
  val accountIdAttr = requiredValue("accountId", String.serializer())
  val stateAttr = optionalTransient<KeychainSecretState<V>>("state")

  fun init(entity: EntityBuilder.Target<E>, storageKey: StorageKey, serviceId: String, accountId: String, value: V) {
    entity[Durable.storageKeyAttr] = storageKey
    entity[serviceIdAttr] = serviceId
    entity[accountIdAttr] = accountId
    entity[stateAttr] = KeychainSecretState.Value(value)
  }

  context(_: ChangeScope)
  fun new(storageKey: StorageKey, serviceId: String, accountId: String, value: V): E =
    new { init(it, storageKey, serviceId, accountId, value) }
}

/** What is known of a secret: its value, or why there is none. */
sealed interface KeychainSecretState<out V> {
  fun get(): Result<V>

  data class Value<V>(val value: V) : KeychainSecretState<V> {
    override fun get(): Result<V> = Result.success(value)

    override fun toString(): String = "Value(***)"
  }

  /** [deleted]: the secret was cleared, so its keychain entry is removed too. */
  data class Failure(val message: String, val cause: Throwable?, val deleted: Boolean) : KeychainSecretState<Nothing> {
    override fun get(): Result<Nothing> = Result.failure(KeychainSecretException(message, cause))
  }
}

class KeychainSecretException(message: String, cause: Throwable?) : Exception(message, cause)
