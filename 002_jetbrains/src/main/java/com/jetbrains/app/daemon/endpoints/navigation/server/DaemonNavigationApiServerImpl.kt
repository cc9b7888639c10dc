/*
 * Forwards open-URL requests to the daemon's URL-opening tool.
 */
package com.jetbrains.app.daemon.endpoints.navigation.server

import com.jetbrains.app.daemon.endpoints.navigation.shared.model.OpenUrlRequest
import com.jetbrains.app.daemon.tools.openUrl

internal class DaemonNavigationApiServerImpl : DaemonNavigationApiServer {
  override suspend fun openUrl(request: OpenUrlRequest) {
    // The two-argument call resolves to the imported tool rather than this override, and a null
    // selector is passed on as null.
    openUrl(request.url, request.selector?.toDomain())
  }
}
