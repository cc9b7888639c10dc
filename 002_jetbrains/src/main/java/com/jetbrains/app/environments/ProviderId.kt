/*
 * Wraps a provider identifier string in a serializable, value-compared type.
 */
package com.jetbrains.app.environments

import kotlinx.serialization.Serializable

@Serializable
data class ProviderId(val value: String) {
    /**
     * Returns the raw string instead of the data-class form.
     */
    override fun toString(): String = value
}
