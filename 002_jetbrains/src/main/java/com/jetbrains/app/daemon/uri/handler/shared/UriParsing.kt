package com.jetbrains.app.daemon.uri.handler.shared

import io.ktor.http.parseQueryString
import io.ktor.util.toMap
import java.net.URI

/**
 * Gets the query parameters from an [URI]
 */
val URI.queryParameters: Map<String, List<String>>
    get() {
        // The raw query is decoded here exactly once. A key that appears more than once keeps all
        // of its values.
        return this.rawQuery.orEmpty().let { rawQuery ->
            parseQueryString(rawQuery, decode = true)
        }.toMap()
    }
