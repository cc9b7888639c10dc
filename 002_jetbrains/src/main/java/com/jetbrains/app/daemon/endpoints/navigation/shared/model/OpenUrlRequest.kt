/*
 * Holds a URL and an optional selector as a serializable request with value equality over both
 * fields. The same-named top-level function builds one by running the block on a fresh Builder and
 * then calling build, so url must be assigned inside the block or build throws.
 */
package com.jetbrains.app.daemon.endpoints.navigation.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OpenUrlRequest(
    @SerialName("url")
    val url: String,
    @SerialName("selector")
    val selector: ToolSelector? = null
) {
    override fun toString(): String = buildString {
        append("OpenUrlRequest(")
        append("url=$url, ")
        append("selector=$selector")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OpenUrlRequest) return false
        if (url != other.url) return false
        if (selector != other.selector) return false
        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        // A null selector adds 0, leaving the result as 31 times the url hash.
        result = 31 * result + (selector?.hashCode() ?: 0)
        return result
    }

    class Builder {
        lateinit var url: String
        var selector: ToolSelector? = null

        internal fun build() = OpenUrlRequest(url, selector)
    }
}

fun OpenUrlRequest(block: OpenUrlRequest.Builder.() -> Unit) =
    OpenUrlRequest.Builder().apply(block).build()
