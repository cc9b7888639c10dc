package com.jetbrains.app.daemon.os.process.token

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.logger.error
import com.jetbrains.app.os.Os
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import java.nio.file.Paths
import kotlin.io.path.readText

private val LOG = Logger.tag("process-token")

// The token is a runtime identifier of a process. The token is used to detect when the pid is reused (after exit)
// by computing the creation time of a process and concatenating it with the pid. E.g.: `pid:boot_id:starttime`

val currentPid = ProcessHandle.current().pid()

private const val PROCESS_QUERY_LIMITED_INFORMATION = 0x1000
private const val PROC_PIDTBSDINFO = 3

/**
 * Computed once; a failure leaves it null rather than breaking initialization.
 */
val currentProcessToken: String? =
  try {
    processTokenSafe(currentPid)
  }
  catch (t: Throwable) {
    LOG.warn("Cannot compute current process token, pid: $currentPid", t)
    null
  }

/**
 * Never throws; failures are logged and give null.
 */
fun processTokenSafe(pid: Long): String? =
  try {
    processToken(pid)
  }
  catch (t: Throwable) {
    LOG.error("Cannot compute process token for $pid", t)
    null
  }

private fun processToken(pid: Long): String? {
  val token = when (Os.current) {
                Os.Windows -> windowsProcessToken(pid)
                Os.Linux -> linuxProcessToken(pid)
                Os.Mac -> macosProcessToken(pid)
              } ?: return null
  // The pid prefix keeps equal start times of different processes apart.
  return "$pid:$token"
}


/**
 * Returns a boot_id and pid's start time for Linux per distinct process lifetime.
 */
private fun linuxProcessToken(pid: Long): String? {
  if (pid <= 0) return null

  val statPath = Paths.get("/proc/$pid/stat")
  val stat = try {
    statPath.readText()
  } catch (t: Throwable) {
    LOG.warn("Can't read '$statPath'", t)
    return null
  }

  // /proc/<pid>/stat has 52 fields separated by whitespace.
  // Field (2) is `comm`, which is in (parentheses) and can contain spaces.
  // So splitting by whitespace might cut the `comm`
  // Here, the index is extracted and the rest is forwarded to the relevant field manually.
  val endOfComm = stat.lastIndexOf(')')
  // Uses the last ')' since comm may contain one; at least one character must follow ") ".
  if (endOfComm < 0 || endOfComm + 2 >= stat.length) return null

  val afterComm = stat.substring(endOfComm + 2).trim()
  val fields = afterComm.split(Regex("\\s+"))

  // In /proc/<pid>/stat separated by whitespace, (3) state (4) ppid ... (22) starttime
  // For afterComm (stripped comm) we count from zero: state is field 0 ... starttime is field 19
  val starttime = fields.getOrNull(19) ?: return null

  // starttime counts from boot, so boot_id separates reboots; the fallback still gives a token but
  // loses that.
  val bootIdPath = Paths.get("/proc/sys/kernel/random/boot_id")
  val bootId = try {
    bootIdPath.readText().trim()
  } catch (t: Throwable) {
    LOG.warn("Cannot read '$bootIdPath'", t)
    "no-boot-id"
  }

  return "$bootId:$starttime"
}

private fun windowsProcessToken(pid: Long): String? {
  if (pid > Int.MAX_VALUE) return null // Windows pid is a 32-bit identifier

  val kernel32 = Kernel32.INSTANCE

  // A null handle means the process is gone or not accessible, so there is no token.
  val handle = kernel32.OpenProcess(PROCESS_QUERY_LIMITED_INFORMATION, false, pid.toInt()) ?: return null
  try {
    val creation = WinBase.FILETIME()
    val exit = WinBase.FILETIME()
    val kernel = WinBase.FILETIME()
    val user = WinBase.FILETIME()

    val ok = kernel32.GetProcessTimes(handle, creation, exit, kernel, user)
    if (!ok) return null

    // Combine both FILETIME halves into one 64-bit creation time (100-nanosecond units)
    val creationFileTime =
      (creation.dwHighDateTime.toLong() shl 32) or
      (creation.dwLowDateTime.toLong() and 0xffff_ffffL)

    // The mask stops a negative low half from sign-extending: high 1 and low -1 give
    // 0x1_ffff_ffff.
    return "$creationFileTime"
  }
  finally {
    kernel32.CloseHandle(handle)
  }
}

private fun macosProcessToken(pid: Long): String? {
  if (pid > Int.MAX_VALUE) return null

  val info = ProcBsdInfo()

  val bytes = LibProc.INSTANCE.proc_pidinfo(pid.toInt(),
                                            PROC_PIDTBSDINFO,
                                            0,
                                            info,
                                            info.size())
  // Zero or negative means nothing was filled, e.g. there is no such process.
  if (bytes <= 0) return null

  // Copies the native buffer into the Java fields; without it they keep their defaults.
  info.read()

  return "${info.pbi_start_tvsec}:${info.pbi_start_tvusec}"
}
