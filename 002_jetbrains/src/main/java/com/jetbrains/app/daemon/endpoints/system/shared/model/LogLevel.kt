/*
 * Enum names must match Level's, since the conversions use valueOf.
 */
package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }
