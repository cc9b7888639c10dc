package com.jetbrains.app.daemon.tools

/** A local tool could not be resolved or started. */
class LocalToolException(message: String, cause: Throwable? = null) : Exception(message, cause)
