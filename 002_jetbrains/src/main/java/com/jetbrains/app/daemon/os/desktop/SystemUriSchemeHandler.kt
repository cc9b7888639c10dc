package com.jetbrains.app.daemon.os.desktop

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal interface SystemUriSchemeHandler {
    suspend fun registerSystemUriSchemeHandler(
        outerScope: CoroutineScope,
    )

    /**
     * Returns the argument list that hands the URI string to the app bundle.
     */
    fun appUriHandlerCommand(appBundle: Path, uri: String): List<String>
}
