/*
 * Base for database entities that each hold one keychain secret, named by service and account ids,
 * with its latest state kept in an optional attribute. The attribute objects come from the entity
 * type passed in and are cast to this class's type. Writers change the state inside a ChangeScope
 * through setSecret, clearSecret or setFailure. Readers take the current result with getSecret, or
 * suspend in awaitSecret until some state exists.
 */
package com.jetbrains.app.keychain

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.waitForNotNull

abstract class KeychainSecret<V>(
    override val eid: Int,
    private val et: KeychainSecretEntityType<out KeychainSecret<V>, V>,
) : Entity {
    protected val serviceIdAttr: Attributes.Required<String, KeychainSecret<V>>
        get() = et.serviceIdAttr as Attributes.Required<String, KeychainSecret<V>>

    protected val accountIdAttr: Attributes.Required<String, KeychainSecret<V>>
        get() = et.accountIdAttr as Attributes.Required<String, KeychainSecret<V>>

    private val stateAttr: Attributes.Optional<KeychainSecretState<V>, KeychainSecret<V>>
        get() = et.stateAttr as Attributes.Optional<KeychainSecretState<V>, KeychainSecret<V>>

    val serviceId: String by serviceIdAttr

    val accountId: String by accountIdAttr

    internal val state: KeychainSecretState<V>? by stateAttr

    /**
     * Returns null while no state has been set; otherwise it returns whatever the stored state's
     * get produces.
     */
    fun getSecret(): Result<V>? = state?.get()

    /** Suspends until a state is present and returns its result. */
    suspend fun awaitSecret(): Result<V> = waitForNotNull { getSecret() }

    /**
     * Stores a failure with deleted = true rather than removing the state, so the state stays
     * non-null.
     */
    fun clearSecret(
        scope: ChangeScope,
        message: String,
        cause: Throwable? = null,
    ) {
        setState(scope, KeychainSecretState.Failure(message, cause, deleted = true))
    }

    fun setSecret(
        scope: ChangeScope,
        value: V,
    ) {
        setState(scope, KeychainSecretState.Value(value))
    }

    /**
     * Same as clearSecret, but the stored failure has deleted = false.
     */
    internal fun setFailure(
        scope: ChangeScope,
        message: String,
        cause: Throwable?,
    ) {
        setState(scope, KeychainSecretState.Failure(message, cause, deleted = false))
    }

    private fun setState(
        scope: ChangeScope,
        state: KeychainSecretState<V>,
    ) {
        set(scope, this, stateAttr, state)
    }

    /**
     * Only the two ids are printed, so the state, and with it the secret, stays out of the text.
     */
    override fun toString(): String = "${javaClass.simpleName}(serviceId=$serviceId, accountId=$accountId)"
}
