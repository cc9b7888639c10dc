/*
 * Builds the command that passes a URI to the app bundle, and registers the jetbrains scheme
 * handler in the Windows registry. Environment variables decide which of two handler forms is
 * registered.
 */
package com.jetbrains.app.daemon.os.win

import com.jetbrains.app.daemon.os.desktop.SystemUriSchemeHandler
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.uri.handler.shared.HANDLE_URI_LAUNCH_ARG
import com.jetbrains.app.daemon.uri.handler.shared.URI_SCHEME
import com.jetbrains.app.os.win.Win32RegistryHelper
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class WinUriSchemeHandler : SystemUriSchemeHandler {
    /**
     * The executable path and the URI stay separate list elements, so a URI containing spaces is
     * not split.
     */
    override fun appUriHandlerCommand(appBundle: Path, uri: String): List<String> {
        return listOf(
            appBundle.resolve("jetbrains-toolbox.exe").toString(),
            uri
        )
    }

    override suspend fun registerSystemUriSchemeHandler(outerScope: CoroutineScope) {
        // A blank launcher value is treated as unset, because takeIf turns it into null.
        val snapshotBasePath = System.getenv("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH")
        val urlHandlerLauncher = System.getenv(ENV_JETBRAINS_DAEMON_URL_HANDLER_LAUNCHER)
            ?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it) }

        // Both variables must be non-blank for launcher mode. Otherwise the daemon executable
        // registers itself with the handle-URI launch argument.
        if (snapshotBasePath.isNullOrBlank() || urlHandlerLauncher == null) {
            Win32RegistryHelper.registerProtocolHandler(
                URI_SCHEME,
                DaemonPaths.currentDaemonExecutable,
                arrayOf(HANDLE_URI_LAUNCH_ARG)
            )

            return
        }

        // In launcher mode, the launcher receives the snapshot base path and then the daemon
        // executable path as its leading arguments.
        Win32RegistryHelper.registerProtocolHandler(
            URI_SCHEME,
            urlHandlerLauncher,
            arrayOf(snapshotBasePath, DaemonPaths.currentDaemonExecutable.toString())
        )
    }
}
