package com.jetbrains.app.os

import java.nio.file.Path
import kotlin.io.path.readLines

/** The operating systems the program runs on, with [kernelName] as reported to services. */
enum class Os(val kernelName: String) {
  Windows("Windows"),
  Mac("Darwin"),
  Linux("Linux");

  companion object {
    val current: Os = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> Windows
        it.startsWith("mac") || it.startsWith("darwin") -> Mac
        else -> Linux
      }
    }

    val currentVersion: String = System.getProperty("os.version")

    val isWindows: Boolean get() = current == Windows
    val isLinux: Boolean get() = current == Linux

    fun isMac(): Boolean = current == Mac
    fun isUnix(): Boolean = current != Windows
  }
}

enum class CpuArch(val archName: String) {
  X86_64("x86_64"),
  ARM64("aarch64");

  companion object {
    val current: CpuArch = when (System.getProperty("os.arch").lowercase()) {
      "aarch64", "arm64" -> ARM64
      else -> X86_64
    }
  }
}

object AdvancedOsInfo {
  /** The distribution's name on Linux (`PRETTY_NAME` of os-release), null elsewhere or when unknown. */
  val currentString: String? by lazy {
    if (!Os.isLinux) return@lazy null
    runCatching {
      Path.of("/etc/os-release").readLines().firstOrNull { it.startsWith("PRETTY_NAME=") }
        ?.substringAfter('=')?.trim('"')
    }.getOrNull()
  }
}
