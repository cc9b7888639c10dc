/*
 * Holds a serializable choice of a tool family plus an optional product code and optional minimum
 * and maximum version strings, each serialized under its own property name. Equality, hashing and
 * the text form cover all four fields. A nested mutable builder collects the values, and the
 * module's block function turns them into an instance.
 */
package com.jetbrains.app.daemon.endpoints.navigation.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ToolSelector(
    @SerialName("family")
    val family: ToolFamily,
    @SerialName("productCode")
    val productCode: String? = null,
    @SerialName("minVersion")
    val minVersion: String? = null,
    @SerialName("maxVersion")
    val maxVersion: String? = null
) {
    override fun toString(): String = buildString {
        append("ToolSelector(")
        append("family=$family, ")
        append("productCode=$productCode, ")
        append("minVersion=$minVersion, ")
        append("maxVersion=$maxVersion")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolSelector) return false
        if (family != other.family) return false
        if (productCode != other.productCode) return false
        if (minVersion != other.minVersion) return false
        if (maxVersion != other.maxVersion) return false
        return true
    }

    /**
     * Nulls hash as 0 and the fields fold in with multiplier 31, so objects equal by all four
     * fields hash alike.
     */
    override fun hashCode(): Int {
        var result = family.hashCode()
        result = 31 * result + (productCode?.hashCode() ?: 0)
        result = 31 * result + (minVersion?.hashCode() ?: 0)
        result = 31 * result + (maxVersion?.hashCode() ?: 0)
        return result
    }

    class Builder {
        /**
         * Must be assigned before build, since reading an unset lateinit throws.
         */
        lateinit var family: ToolFamily
        var productCode: String? = null
        var minVersion: String? = null
        var maxVersion: String? = null

        internal fun build(): ToolSelector = ToolSelector(family, productCode, minVersion, maxVersion)
    }
}
