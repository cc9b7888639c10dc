package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import java.net.InetAddress

/** Builds ssh command lines and environments from a [ConnectionInfo], with OpenSSH's documented options. */
class SshCommandBuilder {
    fun buildExecCommand(
        sshExecutable: String,
        connectionInfo: ConnectionInfo,
        command: List<String>,
        keys: List<String>,
        dynamicForwardingPort: Int?,
        allocatePty: Boolean,
    ): Array<String> {
        val args = buildOptions(sshExecutable, connectionInfo, keys)
        dynamicForwardingPort?.let { args += listOf("-D", "${InetAddress.getLoopbackAddress().hostAddress}:$it") }
        // -tt forces a terminal even though ssh's own stdin is not one.
        args += if (allocatePty) "-tt" else "-T"
        args += connectionInfo.host
        args += command
        return args.toTypedArray()
    }

    fun buildPortForwardingCommand(
        sshExecutable: String,
        connectionInfo: ConnectionInfo,
        keys: List<String>,
        localAddress: InetAddress,
        localPort: Int,
        remoteAddress: InetAddress,
        remotePort: Int,
    ): Array<String> {
        val args = buildOptions(sshExecutable, connectionInfo, keys)
        args += listOf("-N", "-L", "${localAddress.hostAddress}:$localPort:${remoteAddress.hostAddress}:$remotePort")
        args += connectionInfo.host
        return args.toTypedArray()
    }

    /** The options that choose the configuration, the user, the port and the keys, shared with `ssh -G`. */
    fun buildOptions(sshExecutable: String, connectionInfo: ConnectionInfo, keys: List<String>): MutableList<String> {
        val args = mutableListOf(sshExecutable)
        val configFile = connectionInfo.sshConfigPath ?: "none".takeUnless { connectionInfo.shouldUseSystemConfiguration }
        configFile?.let { args += listOf("-F", it) }
        connectionInfo.userName?.let { args += listOf("-l", it) }
        connectionInfo.port?.let { args += listOf("-p", it.toString()) }
        keys.forEach { args += listOf("-i", it) }
        if (!connectionInfo.shouldUseSystemSshAgent) args += listOf("-o", "IdentityAgent=none")
        if (!connectionInfo.shouldAskForPassword) {
            args += listOf("-o", "PasswordAuthentication=no", "-o", "KbdInteractiveAuthentication=no")
        }
        connectionInfo.connectionTimeoutMillis?.let {
            args += listOf("-o", "ConnectTimeout=${(it + 999) / 1000}")
        }
        return args
    }

    /** ssh's environment: the connection's own variables, then [environment], then its askpass, if it names one. */
    fun buildEnvironment(connectionInfo: ConnectionInfo, environment: Map<String, String>): Map<String, String> =
        connectionInfo.environment.orEmpty() + environment +
            listOfNotNull(connectionInfo.askpassExecutablePath?.let { "SSH_ASKPASS" to it })
}
