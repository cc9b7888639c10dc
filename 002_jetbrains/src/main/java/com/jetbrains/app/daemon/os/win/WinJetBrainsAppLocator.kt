/*
 * Reads the command registered in the Windows registry for the jetbrains URI scheme and returns
 * the folder of the app it points to. The trailing argument placeholder is stripped, the remaining
 * executable path is unquoted, and its parent folder is returned only when that executable is
 * jetbrains-toolbox.exe. A missing handler, an unparsable path or any other executable gives null,
 * and parse failures are logged.
 */
package com.jetbrains.app.daemon.os.win

import com.jetbrains.app.daemon.applications.SystemJetBrainsAppLocator
import com.jetbrains.app.daemon.uri.handler.shared.URI_SCHEME
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.win.Win32ArgumentHelper
import com.jetbrains.app.os.win.Win32RegistryHelper
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Locates the JetBrains app bundle by parsing the `jetbrains://`
 * protocol handler registered in Windows registry.
 */
class WinJetBrainsAppLocator : SystemJetBrainsAppLocator {
    override fun findJetBrainsApp(): Path? {
        // Only one placeholder form can match, so both the bare %1 and the quoted "%1" endings are
        // removed. Other trailing arguments stay and make the name check below fail.
        val protocolHandler = Win32RegistryHelper
            .readProtocolHandler(URI_SCHEME)
            ?.removeSuffix(" %1")
            ?.removeSuffix(" \"%1\"")
            ?: return null

        val bundlePath = try {
            Path.of(Win32ArgumentHelper.unquoteArgument(protocolHandler))
        } catch (e: IllegalArgumentException) {
            logger.warn("Failed to parse jetbrains:// protocol handler path from registry", e)
            return null
        }

        // The comparison is exact and case-sensitive, so JetBrains-Toolbox.exe would also give
        // null.
        if (bundlePath.name != "jetbrains-toolbox.exe") {
            return null
        }

        return bundlePath.parent
    }
}
