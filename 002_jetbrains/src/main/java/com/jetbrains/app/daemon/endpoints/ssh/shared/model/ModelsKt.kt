/*
 * Builder functions for the SSH endpoint models: each creates the type's Builder, runs the block
 * on it and returns the built value. JvmName fixes the class these compile into as ModelsKt. All
 * of them are public and not inline except SetCommandKeepAliveResponse. In the others the block is
 * a plain lambda, so it cannot call suspend functions.
 */
@file:JvmName("ModelsKt")

package com.jetbrains.app.daemon.endpoints.ssh.shared.model

/** Builds a [ConnectSuccess] using the given builder block. */
fun ConnectSuccess(block: ConnectSuccess.Builder.() -> Unit): ConnectSuccess = ConnectSuccess.Builder().apply(block).build()

fun ConnectError(block: ConnectError.Builder.() -> Unit): ConnectError = ConnectError.Builder().apply(block).build()

fun ExecuteCommandSuccess(block: ExecuteCommandSuccess.Builder.() -> Unit): ExecuteCommandSuccess =
  ExecuteCommandSuccess.Builder().apply(block).build()

fun ExecuteCommandError(block: ExecuteCommandError.Builder.() -> Unit): ExecuteCommandError =
  ExecuteCommandError.Builder().apply(block).build()

fun TerminateCommandResponse(block: TerminateCommandResponse.Builder.() -> Unit): TerminateCommandResponse =
  TerminateCommandResponse.Builder().apply(block).build()

fun CloseInputResponse(block: CloseInputResponse.Builder.() -> Unit): CloseInputResponse =
  CloseInputResponse.Builder().apply(block).build()

/** Inline, so that the block may suspend. */
internal inline fun SetCommandKeepAliveResponse(block: SetCommandKeepAliveResponse.Builder.() -> Unit): SetCommandKeepAliveResponse =
  SetCommandKeepAliveResponse.Builder().apply(block).build()

fun GenericSshError(block: GenericSshError.Builder.() -> Unit): GenericSshError = GenericSshError.Builder().apply(block).build()

fun SshConfigDumpError(block: SshConfigDumpError.Builder.() -> Unit): SshConfigDumpError =
  SshConfigDumpError.Builder().apply(block).build()

fun SshDynamicPortForwardingError(block: SshDynamicPortForwardingError.Builder.() -> Unit): SshDynamicPortForwardingError =
  SshDynamicPortForwardingError.Builder().apply(block).build()

fun SshExecutableError(block: SshExecutableError.Builder.() -> Unit): SshExecutableError =
  SshExecutableError.Builder().apply(block).build()

fun SshExecutableMissingError(block: SshExecutableMissingError.Builder.() -> Unit): SshExecutableMissingError =
  SshExecutableMissingError.Builder().apply(block).build()

/**
 * As with the others, any rule on unset fields comes from PortRange.Builder's build, not from this
 * function.
 */
fun PortRange(block: PortRange.Builder.() -> Unit): PortRange = PortRange.Builder().apply(block).build()
