package com.jetbrains.app.keychain

/**
 * NotFound and Unavailable hold only a message and are typed LookupResult<Nothing>, so they fit a
 * lookup of any type.
 */
sealed interface LookupResult<out T> {
    /**
     * Indicates that an item was not found, but the keychain was available, and working as expected.
     */
    data class NotFound(
        val message: String,
    ) : LookupResult<Nothing>

    /**
     * Indicates that the keychain is not available, or not working as expected.
     */
    data class Unavailable(
        val message: String,
    ) : LookupResult<Nothing>

    /**
     * Indicates that the item was found and was retrieved successfully.
     */
    data class Found<T>(
        val value: T,
    ) : LookupResult<T>
}
