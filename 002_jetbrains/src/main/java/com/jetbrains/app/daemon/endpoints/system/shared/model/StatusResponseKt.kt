@file:JvmName("StatusResponseKt")

package com.jetbrains.app.daemon.endpoints.system.shared.model

/** Builds a [StatusResponse] using the given builder block. */
public fun StatusResponse(block: StatusResponse.Builder.() -> Unit): StatusResponse =
  StatusResponse.Builder().apply(block).build()
