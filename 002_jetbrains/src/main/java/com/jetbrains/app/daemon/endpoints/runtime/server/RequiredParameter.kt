/*
 * Reads named call parameters and converts them to typed values. Required readers throw when the
 * parameter is absent. Optional readers return null when it is absent, but throw like the required
 * ones when a present value fails to convert. Each failure message names the parameter and the bad
 * value.
 */
package com.jetbrains.app.daemon.endpoints.runtime.server

import io.ktor.server.application.ApplicationCall

/**
 * A missing parameter throws IllegalArgumentException through requireNotNull, and every required
 * typed reader below goes through this first.
 */
fun ApplicationCall.requiredParameter(param: String): String =
    requireNotNull(parameters[param]) { "Parameter '$param' is required" }

fun ApplicationCall.requiredLongParameter(param: String): Long {
    val stringValue = requiredParameter(param)
    // toLongOrNull rejects empty text, surrounding spaces and values outside Long's range, so "12
    // " or "" end in the exception.
    return stringValue.toLongOrNull()
        ?: throw IllegalArgumentException("Parameter '$param' must be a number, but was '$stringValue'")
}

fun ApplicationCall.requiredIntParameter(param: String): Int {
    val stringValue = requiredParameter(param)
    return stringValue.toIntOrNull()
        ?: throw IllegalArgumentException("Parameter '$param' must be an integer, but was '$stringValue'")
}

fun ApplicationCall.requiredBooleanParameter(param: String): Boolean {
    val stringValue = requiredParameter(param)
    return parseBoolean(param, stringValue)
}

fun ApplicationCall.requiredDoubleParameter(param: String): Double {
    val stringValue = requiredParameter(param)
    return stringValue.toDoubleOrNull()
        ?: throw IllegalArgumentException("Parameter '$param' must be a number, but was '$stringValue'")
}

fun ApplicationCall.optionalParameter(param: String): String? =
    parameters[param]

/**
 * An absent parameter yields null without parsing, while a present but unparseable value, even an
 * empty one, still throws.
 */
fun ApplicationCall.optionalLongParameter(param: String): Long? {
    return parameters[param]?.let { stringValue ->
        stringValue.toLongOrNull()
            ?: throw IllegalArgumentException("Parameter '$param' must be a number, but was '$stringValue'")
    }
}

fun ApplicationCall.optionalIntParameter(param: String): Int? {
    return parameters[param]?.let { stringValue ->
        stringValue.toIntOrNull()
            ?: throw IllegalArgumentException("Parameter '$param' must be an integer, but was '$stringValue'")
    }
}

fun ApplicationCall.optionalBooleanParameter(param: String): Boolean? {
    return parameters[param]?.let { stringValue -> parseBoolean(param, stringValue) }
}

fun ApplicationCall.optionalDoubleParameter(param: String): Double? {
    return parameters[param]?.let { stringValue ->
        stringValue.toDoubleOrNull()
            ?: throw IllegalArgumentException("Parameter '$param' must be a number, but was '$stringValue'")
    }
}

/**
 * Case is ignored, so "TRUE" and "False" parse. Anything else, even "1" or "yes", throws
 * IllegalStateException through error() rather than IllegalArgumentException.
 */
private fun parseBoolean(param: String, stringValue: String): Boolean {
    return when (stringValue.lowercase()) {
        "true" -> true
        "false" -> false
        else -> error("Parameter '$param' must be a boolean, but was '$stringValue'")
    }
}
