/*
 * Stores string secrets as database entities found by a uniquely indexed Uuid; the companion
 * describes the entity type and adds lookup and creation helpers.
 */
package com.jetbrains.app.keychain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.kernel.StorageKey
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer

public class UuidStringSecret(eid: Int) : KeychainSecret<String>(eid, Companion) {
    public companion object : KeychainSecretEntityType<UuidStringSecret, String>(
        "com.jetbrains.toolbox.platform.keychain.StringSecret",
        ::UuidStringSecret,
        String.serializer(),
    ) {

        private val idAttr = requiredValue("uuid", Uuid.serializer(), Indexing.UNIQUE)

        public fun keychainSecret(secretId: Uuid): UuidStringSecret? =
            entity(idAttr, secretId)

        /**
         * Throws KeychainSecretException when no entity has this id; otherwise it suspends until a
         * state is present, and getOrThrow rethrows a stored failure.
         */
        public suspend fun keychainSecretString(secretId: Uuid): String =
            keychainSecret(secretId)
                ?.awaitSecret()?.getOrThrow()
                ?: throw KeychainSecretException("Secret with ID '$secretId' not found", null)

        public fun new(
            scope: ChangeScope,
            storageKey: StorageKey,
            secretId: Uuid,
            secretValue: String,
        ): UuidStringSecret = new_(scope) { entity ->
            init(entity, storageKey, "", secretId.toString(), secretValue)
            // The uuid is set in the same new_ block as init, so keychainSecret can later find the
            // entity by it.
            entity[idAttr] = secretId
        }
    }

    public val id: Uuid by idAttr
}
