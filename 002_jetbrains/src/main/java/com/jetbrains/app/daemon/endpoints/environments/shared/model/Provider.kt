/*
 * Serializable provider record; building through the block throws unless both id and name are
 * assigned, since they are lateinit.
 */
package com.jetbrains.app.daemon.endpoints.environments.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class Provider(
  val id: String,
  val name: String,
) {
  class Builder {
    lateinit var id: String
    lateinit var name: String

    internal fun build() = Provider(id, name)
  }
}

fun Provider(block: Provider.Builder.() -> Unit) = Provider.Builder().apply(block).build()
