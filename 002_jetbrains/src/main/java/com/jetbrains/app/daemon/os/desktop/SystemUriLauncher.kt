package com.jetbrains.app.daemon.os.desktop

import java.net.URI

/**
 * Implementations report failure by throwing IOException rather than returning a status.
 */
internal interface SystemUriLauncher {
    /**
     * @throws IOException if opening the URI fails
     */
    suspend fun openUri(uri: URI)
}
