package com.jetbrains.app.daemon.products.intellij.workspaces

import kotlinx.serialization.Serializable

/** An IDE's product code, as its product-info.json names it. */
@Serializable
data class ProductCode(val value: String) {
  override fun toString(): String = value
}
