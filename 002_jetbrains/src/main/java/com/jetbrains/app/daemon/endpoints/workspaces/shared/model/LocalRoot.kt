/*
 * A local workspace root, built directly or through a builder lambda.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.Serializable

/** A workspace root on this machine. */
@Serializable
data class LocalRoot(
  val path: String,
) {
  class Builder {
    lateinit var path: String

    internal fun build() = LocalRoot(path)
  }
}

/**
 * path must be set in block, or build() throws.
 */
fun LocalRoot(block: LocalRoot.Builder.() -> Unit) = LocalRoot.Builder().apply(block).build()
