package com.jetbrains.app.daemon.uri.handler.shared

import java.net.URI

/**
 * Keeps scheme, host, port and path only; user info, query and fragment are dropped.
 */
internal fun URI.debugInfo(): String = URI(
  /* scheme = */ scheme,
  /* userInfo = */ null,
  /* host = */ host,
  /* port = */ port,
  /* path = */ path,
  /* query = */ null,
  /* fragment = */ null
).toString()
