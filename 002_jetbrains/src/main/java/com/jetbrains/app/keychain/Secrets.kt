/*
 * Keeps keychain-backed secret entities in sync with a platform keychain. handleSecrets starts one
 * watcher per secret entity type, and each of those starts one per entity. For an entity with no
 * state yet, it first loads the keychain entry into the entity as a value or a failure. It then
 * mirrors each later state change back to the keychain, and it writes an empty string when the
 * entity is removed.
 */
package com.jetbrains.app.keychain

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getOptional
import fleet.kernel.change
import fleet.kernel.tryWithEntities
import fleet.kernel.rete.UnsatisfiedMatchException
import fleet.kernel.rete.each
import fleet.kernel.rete.filterIsInstance
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.getOrNull
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

val LOG: Logger = Logger.tag("secrets")

suspend fun randomUuid(): Uuid = withContext(Dispatchers.IO) { Uuid.random() }

/**
 * Waits for the secret's value. If the entity's secret fails, the entity is deleted and null is
 * returned.
 */
suspend fun <T> awaitSecretOrDelete(secret: KeychainSecret<T>): T? =
  tryWithEntities(secret) {
    try {
      secret.awaitSecret().getOrThrow()
    } catch (kse: KeychainSecretException) {
      LOG.warn("Deleting secret", kse)
      change { delete(secret) }
      null
    }
  }.getOrNull()

fun CoroutineScope.handleSecrets(keychain: Keychain): Job = launch {
  // This matches only entity types that describe keychain secrets. launchOnEach runs one handler
  // for each such type while it exists.
  val query = each(EntityType).filterIsInstance<KeychainSecretEntityType<*, *>>()
  query.launchOnEach { entityType ->
    @Suppress("UNCHECKED_CAST")
    handleKeychainEntityType(keychain, entityType as KeychainSecretEntityType<KeychainSecret<Any>, Any>)
  }
  // launchOnEach is not expected to return here, so reaching this line raises an error.
  error("unreachable")
}

suspend fun <E : KeychainSecret<V>, V : Any> handleKeychainEntityType(
  keychain: Keychain,
  entityType: KeychainSecretEntityType<E, V>,
): Nothing {
  val query = each(entityType)
  query.launchOnEach { entity ->
    val state = entity.getOptional(entityType.stateAttr)
    // The read is awaited before the write watcher starts, so an unloaded entity gets its state
    // from the keychain first.
    if (state == null) {
      readSecretFromKeychain(keychain, entityType.serializer, entity)
    }
    writeSecretToKeychain(keychain, entityType.serializer, entity)
  }
  error("unreachable")
}

private suspend fun <V : Any> readSecretFromKeychain(
  keychain: Keychain,
  serializer: KSerializer<V>,
  entity: KeychainSecret<V>,
) {
  val serviceId = entity.serviceId
  val accountId = entity.accountId
  // The loop repeats only while the keychain reports Unavailable. Found and NotFound each end it
  // after one state change.
  while (true) {
    when (val secretString = keychain.read(serviceId, accountId)) {
      is LookupResult.Found -> {
        LOG.debug("$entity: found in keychain")
        val value = try {
          json.decodeFromString(serializer, secretString.value)
        }
        catch (e: SerializationException) {
          // A stored string that no longer decodes becomes a failure state instead of throwing.
          change { entity.setFailure(this, "$entity: failed to deserialize secret", e) }
          return
        }
        change { entity.setSecret(this, value) }
        break
      }
      is LookupResult.NotFound -> {
        change { entity.setFailure(this, "$entity: not found in keychain. Message: ${secretString.message}", null) }
        break
      }
      is LookupResult.Unavailable -> {
        LOG.info("'$entity': keychain is not available. Message: ${secretString.message}")
        // The keychain is retried every 10 seconds for as long as it stays unavailable.
        delay(10.seconds)
      }
    }
  }
}

private suspend fun <V : Any> writeSecretToKeychain(
  keychain: Keychain,
  serializer: KSerializer<V>,
  entity: KeychainSecret<V>
): Nothing {
  // These are captured before watching, so the catch block does not read them from an entity that
  // is gone.
  val debugString = entity.toString()
  val serviceId = entity.serviceId
  val accountId = entity.accountId
  try {
    query { entity.state }.filterNotNullMaybe().launchOnEach { secretState ->
      val secretString = when (secretState) {
        is KeychainSecretState.Failure -> {
          // A deleted failure clears the entry by writing an empty string. Any other failure
          // leaves the keychain unchanged.
          if (secretState.deleted) ""
          else return@launchOnEach
        }
        is KeychainSecretState.Value -> json.encodeToString(serializer, secretState.value)
      }
      LOG.debug("$debugString: writing to keychain")
      keychain.write(serviceId, accountId, secretString)
    }
  }
  catch (t: UnsatisfiedMatchException) {
    // The entity is gone: clear its keychain entry even if the caller is being cancelled
    withContext(NonCancellable) {
      LOG.debug("$debugString: removing from keychain")
      keychain.write(serviceId, accountId, "")
    }
    // Rethrowing keeps the entity's disappearance visible to the launching handler.
    throw t
  }
  error("unreachable")
}

/**
 * Properties equal to their declared defaults are left out of the JSON stored in the keychain.
 */
private val json = Json { encodeDefaults = false }
