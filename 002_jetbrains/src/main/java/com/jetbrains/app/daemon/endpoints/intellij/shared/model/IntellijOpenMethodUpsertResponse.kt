/*
 * Serializable answer to an open-method upsert, holding its id; the builder function throws if the
 * block never sets id.
 */
package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class IntellijOpenMethodUpsertResponse(
  val id: String,
) {
  class Builder {
    lateinit var id: String

    internal fun build() = IntellijOpenMethodUpsertResponse(id)
  }
}

fun IntellijOpenMethodUpsertResponse(block: IntellijOpenMethodUpsertResponse.Builder.() -> Unit) =
  IntellijOpenMethodUpsertResponse.Builder().apply(block).build()
