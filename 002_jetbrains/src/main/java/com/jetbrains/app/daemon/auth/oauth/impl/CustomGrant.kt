/*
 * Builds an OAuth token-request grant whose grant_type can be any string and sends the given extra
 * fields with it as request parameters.
 */
package com.jetbrains.app.daemon.auth.oauth.impl

import com.nimbusds.oauth2.sdk.AuthorizationGrant
import com.nimbusds.oauth2.sdk.GrantType
import io.ktor.http.parameters
import io.ktor.util.appendAll
import io.ktor.util.toMap

// Authorization grant with an arbitrary `grant_type` and extra request parameters
class CustomGrant(type: String, private val extraParameters: Map<String, String>) : AuthorizationGrant(
    GrantType(type)
) {
    override fun toParameters(): Map<String, List<String>> {
        return parameters {
            append("grant_type", type.value)
            // The extra entries go in after grant_type, so a grant_type key in the map gives that
            // key two values.
            appendAll(extraParameters)
        }.toMap()
    }
}
