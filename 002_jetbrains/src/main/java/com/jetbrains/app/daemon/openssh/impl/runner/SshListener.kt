package com.jetbrains.app.daemon.openssh.impl.runner

/** One ssh run as listeners see it; entries that listeners add to [environment] reach ssh. */
interface SshContext {
    val id: String
    val environment: MutableMap<String, String>
}

/** Told before each ssh run starts and after it ends. */
interface SshListener {
    fun beforeSsh(context: SshContext)

    fun afterSsh(context: SshContext)
}

/** The ssh-agent socket of this environment, if any. */
interface SshAuthSockProvider {
    fun get(): String?
}
