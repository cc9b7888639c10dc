package com.jetbrains.app.daemon.os.desktop

import com.jetbrains.app.daemon.os.linux.LinuxUriLauncher
import com.jetbrains.app.daemon.os.mac.MacUriLauncher
import com.jetbrains.app.daemon.os.win.WinUriLauncher
import com.jetbrains.app.os.Os
import java.net.URI

/**
 * Implementations report failure by throwing IOException rather than returning a status.
 */
interface SystemUriLauncher {
    /**
     * @throws IOException if opening the URI fails
     */
    suspend fun openUri(uri: URI)
}

/** This system's way of opening a URI in the desktop (the browser, for web addresses). */
fun systemUriLauncher(): SystemUriLauncher = when {
  Os.isMac() -> MacUriLauncher()
  Os.isWindows -> WinUriLauncher()
  else -> LinuxUriLauncher()
}
