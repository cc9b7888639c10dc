package com.jetbrains.app.os.win

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.nio.file.Path

/** The current user's URL protocol handlers in the registry (`HKCU\Software\Classes\<scheme>`). */
object Win32RegistryHelper {
  private fun commandKey(scheme: String) = "Software\\Classes\\$scheme\\shell\\open\\command"

  /** Makes `"<executable>" "<arg>"… "%1"` the command that opens [scheme] links. */
  fun registerProtocolHandler(scheme: String, executable: Path, args: Array<String>) {
    val root = WinReg.HKEY_CURRENT_USER
    val schemeKey = "Software\\Classes\\$scheme"
    Advapi32Util.registryCreateKey(root, commandKey(scheme))
    Advapi32Util.registrySetStringValue(root, schemeKey, "", "URL:$scheme")
    Advapi32Util.registrySetStringValue(root, schemeKey, "URL Protocol", "")
    val command = (listOf(executable.toString()) + args + "%1").joinToString(" ") { Win32ArgumentHelper.quoteArgument(it) }
    Advapi32Util.registrySetStringValue(root, commandKey(scheme), "", command)
  }

  /** The command that opens [scheme] links for the current user, or null when none is registered. */
  fun readProtocolHandler(scheme: String): String? {
    val root = WinReg.HKEY_CURRENT_USER
    if (!Advapi32Util.registryKeyExists(root, commandKey(scheme))) return null
    return Advapi32Util.registryGetStringValue(root, commandKey(scheme), "").takeIf { it.isNotBlank() }
  }
}

/** Windows command-line quoting of single arguments. */
object Win32ArgumentHelper {
  fun quoteArgument(argument: String): String = "\"" + argument.replace("\"", "\\\"") + "\""

  /** The argument inside its quotes, or as is when it has none; a quote left open is an [IllegalArgumentException]. */
  fun unquoteArgument(argument: String): String {
    if (!argument.startsWith('"')) return argument
    require(argument.length >= 2 && argument.endsWith('"')) { "Unbalanced quotes in '$argument'" }
    return argument.substring(1, argument.length - 1).replace("\\\"", "\"")
  }
}
