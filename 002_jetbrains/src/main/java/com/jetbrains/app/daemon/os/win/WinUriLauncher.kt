/*
 * Opens a URI through the Windows shell with the "open" verb, so the handler registered for its
 * scheme handles it. The blocking ShellExecuteEx call runs on the IO dispatcher. A false return
 * becomes LastNativeErrorException, which carries the call name and the URI's debug info.
 */
package com.jetbrains.app.daemon.os.win

import com.jetbrains.app.daemon.os.LastNativeErrorException
import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher
import com.jetbrains.app.daemon.uri.handler.shared.debugInfo
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WinUriLauncher : SystemUriLauncher {
    override suspend fun openUri(uri: URI) = withContext(Dispatchers.IO) {
        val shellExecuteInfo = ShellAPI.SHELLEXECUTEINFO()
        shellExecuteInfo.lpVerb = "open"
        // toASCIIString percent-encodes any non-ASCII characters, so the shell always receives a
        // plain ASCII string.
        shellExecuteInfo.lpFile = uri.toASCIIString()
        shellExecuteInfo.nShow = SW_SHOWNORMAL

        if (!Shell32.INSTANCE.ShellExecuteEx(shellExecuteInfo)) {
            throw LastNativeErrorException(
                callName = "ShellExecuteEx",
                details = uri.debugInfo()
            )
        }
    }

    private companion object {
        /**
         * Win32 show-window value that activates and shows the window at its normal size and
         * position.
         */
        const val SW_SHOWNORMAL = 1
    }
}
