/*
 * Holds a finished process's exit code and its captured standard and error output.
 */
package com.jetbrains.app.daemon.os.linux

internal data class ProcessRunResult(val exitCode: Int, val output: String, val error: String)
