/*
 * Builds a query string from key-value pairs, dropping null values, e.g. ("a",1),("b",null) gives
 * "?a=1".
 */
package com.jetbrains.app.daemon.endpoints.runtime.server

fun queryString(vararg params: Pair<String, Any?>): String =
    params.asSequence()
        .filter { it.second != null }
        .joinToString("&") { (key, value) -> "$key=$value" }
        .let {
            if (it.isNotEmpty()) "?$it" else ""
        }
