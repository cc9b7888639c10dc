/*
 * Converts the request-model tool selector into the daemon's domain ToolSelector, field by field.
 */
@file:JvmName("DaemonNavigationApiServerImplKt")

package com.jetbrains.app.daemon.endpoints.navigation.server

import com.jetbrains.app.daemon.tools.ToolSelector

internal fun com.jetbrains.app.daemon.endpoints.navigation.shared.model.ToolSelector.toDomain(): ToolSelector =
  ToolSelector(
    family = family.value,
    productCode = productCode,
    minVersion = minVersion,
    maxVersion = maxVersion,
  )
