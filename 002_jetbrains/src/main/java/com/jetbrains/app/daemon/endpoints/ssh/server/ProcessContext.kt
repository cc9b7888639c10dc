/*
 * Sealed marker with no members; every implementation must sit in this package and module.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

internal sealed interface ProcessContext
