/*
 * Declares the suspending handler a server implements to open a URL from a request.
 */
package com.jetbrains.app.daemon.endpoints.navigation.server

import com.jetbrains.app.daemon.endpoints.navigation.shared.model.OpenUrlRequest

interface DaemonNavigationApiServer {
    suspend fun openUrl(request: OpenUrlRequest)
}
