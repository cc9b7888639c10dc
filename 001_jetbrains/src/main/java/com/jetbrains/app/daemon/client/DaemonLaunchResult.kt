/*
 * Holds a launch's command, exit code and output lines, with equals and hashCode over all four
 * fields, so DaemonConnectionResult subtypes can include it in their own equality.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.shared.DaemonExitCode

/**
 * Result of a daemon launch attempt.
 *
 * Captures the command line, exit code, and output for troubleshooting.
 */
public class DaemonLaunchResult(
    public val command: String,
    public val exitCode: DaemonExitCode,
    public val stdout: List<String>,
    public val stderr: List<String>
) {
    public override fun equals(other: Any?): Boolean =
        this === other || other is DaemonLaunchResult &&
            command == other.command &&
            exitCode == other.exitCode &&
            stdout == other.stdout &&
            stderr == other.stderr

    /**
     * Folds the field hashes in declaration order with multiplier 31, using the same four fields
     * that equals compares.
     */
    public override fun hashCode(): Int {
        var result = command.hashCode()
        result = 31 * result + exitCode.hashCode()
        result = 31 * result + stdout.hashCode()
        result = 31 * result + stderr.hashCode()
        return result
    }

}
