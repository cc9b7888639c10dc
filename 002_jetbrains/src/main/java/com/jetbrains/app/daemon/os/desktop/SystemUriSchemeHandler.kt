package com.jetbrains.app.daemon.os.desktop

import com.jetbrains.app.daemon.applications.SystemJetBrainsAppLocator
import com.jetbrains.app.daemon.os.linux.LinuxJetBrainsAppLocator
import com.jetbrains.app.daemon.os.linux.LinuxUriSchemeHandler
import com.jetbrains.app.daemon.os.mac.MacJetBrainsAppLocator
import com.jetbrains.app.daemon.os.mac.MacUriSchemeHandler
import com.jetbrains.app.daemon.os.win.WinJetBrainsAppLocator
import com.jetbrains.app.daemon.os.win.WinUriSchemeHandler
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.Os
import java.nio.file.Path
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal interface SystemUriSchemeHandler {
    suspend fun registerSystemUriSchemeHandler(
        outerScope: CoroutineScope,
    )

    /**
     * Returns the argument list that hands the URI string to the app bundle.
     */
    fun appUriHandlerCommand(appBundle: Path, uri: String): List<String>
}

private val LOG = Logger.tag("SystemUriSchemeHandler")

/** This system's registration of the `jetbrains:` scheme and its way to hand a URI to the app. */
internal fun systemUriSchemeHandler(): SystemUriSchemeHandler = when {
    Os.isMac() -> MacUriSchemeHandler()
    Os.isWindows -> WinUriSchemeHandler()
    else -> LinuxUriSchemeHandler()
}

/** This system's way to find where the app is installed. */
fun systemJetBrainsAppLocator(): SystemJetBrainsAppLocator = when {
    Os.isMac() -> MacJetBrainsAppLocator()
    Os.isWindows -> WinJetBrainsAppLocator()
    else -> LinuxJetBrainsAppLocator()
}

/** Registers the daemon as the system's handler of `jetbrains:` links; a failure is logged and the daemon goes on. */
internal fun CoroutineScope.launchSystemUriSchemeRegistration(handler: SystemUriSchemeHandler): Job =
    launch(CoroutineName("URI scheme registration")) {
        try {
            handler.registerSystemUriSchemeHandler(this@launchSystemUriSchemeRegistration)
        } catch (t: Throwable) {
            currentCoroutineContext().ensureActive()
            LOG.warn("Failed to register the jetbrains: scheme handler", t)
        }
    }
