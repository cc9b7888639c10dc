/*
 * Builds a ToolSelector by applying the block to a fresh builder.
 */
@file:JvmName("ToolSelectorKt")

package com.jetbrains.app.daemon.endpoints.navigation.shared.model

fun ToolSelector(block: ToolSelector.Builder.() -> Unit): ToolSelector =
    ToolSelector.Builder().apply(block).build()
