@file:JvmName("SshCommandRecordResponseKt")

package com.jetbrains.app.daemon.endpoints.test.shared.model

/** Builds a [SshCommandRecordResponse] using the given builder block. */
public fun SshCommandRecordResponse(block: SshCommandRecordResponse.Builder.() -> Unit): SshCommandRecordResponse =
  SshCommandRecordResponse.Builder().apply(block).build()
