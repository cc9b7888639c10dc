/*
 * Wraps any underlying throwable in a distinct exception type; its message becomes the cause's
 * toString().
 */
package com.jetbrains.app.daemon.server

class ServerConfigurationFailure(cause: Throwable) : Exception(cause)
