/*
 * Asks ssh how it would configure a connection, then reads answers from that dump. dumpConfig runs
 * the executable with buildOptions' options plus -G and the host, and returns stdout and stderr
 * merged. SshConfigParser turns that text into keyword-value pairs and reads identity files and
 * the identity agent from them, with a leading ~/ expanded.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.SshConfigDumpException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The configuration that ssh would use for a connection, as `ssh -G` prints it. */
class SshConfigDumper(private val commandBuilder: SshCommandBuilder) {
    suspend fun dumpConfig(sshExecutable: String, connectionInfo: ConnectionInfo): String = withContext(Dispatchers.IO) {
        val cmd = commandBuilder.buildOptions(sshExecutable, connectionInfo, connectionInfo.privateKeyPaths.orEmpty())
        cmd += listOf("-G", connectionInfo.host)
        try {
            val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
            // Closing stdin at once gives ssh end of input instead of leaving it waiting on it.
            process.outputStream.close()
            val output = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
            if (process.exitValue() != 0) throw SshConfigDumpException("ssh -G failed: ${output.trim()}")
            output
        } catch (e: IOException) {
            throw SshConfigDumpException("ssh -G failed: ${e.message}")
        }
    }
}

/** Reads the `keyword value` lines of `ssh -G`. */
class SshConfigParser(raw: String) {
    /**
     * Splits each line at its first space and lowercases the keyword: 'IdentityFile ~/.ssh/id'
     * gives ('identityfile', '~/.ssh/id'), and a line with no space gets an empty value.
     */
    private val entries: List<Pair<String, String>> = raw.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { it.substringBefore(' ').lowercase() to it.substringAfter(' ', "").trim() }
        .toList()

    fun getIdentityFiles(): List<String> = values("identityfile").map(::expandHome)

    fun getIdentityAgent(): String? = values("identityagent").firstOrNull()?.let(::expandHome)

    private fun values(keyword: String) = entries.filter { it.first == keyword }.map { it.second }

    /**
     * Only a '~/' prefix is expanded, so '~' alone or '~name/x' stays as it is.
     */
    private fun expandHome(path: String) =
        if (path.startsWith("~/")) System.getProperty("user.home") + path.substring(1) else path
}
