/*
 * Holds key paths split into identity files, command-line keys and agent-added keys.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

data class ResolvedKeys(val identityFiles: List<String>, val keysForCommandLine: List<String>, val keysAddedToAgent: List<String>)
