/*
 * Serializable environment record; its builder function throws if the block leaves id, name or
 * providerId unset, since those builder fields are lateinit.
 */
package com.jetbrains.app.daemon.endpoints.environments.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class Environment(
  val id: String,
  val name: String,
  val providerId: String,
) {
  class Builder {
    lateinit var id: String
    lateinit var name: String
    lateinit var providerId: String

    internal fun build() = Environment(id, name, providerId)
  }
}

fun Environment(block: Environment.Builder.() -> Unit) = Environment.Builder().apply(block).build()
