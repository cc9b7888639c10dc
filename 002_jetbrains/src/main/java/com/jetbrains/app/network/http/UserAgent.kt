package com.jetbrains.app.network.http

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os

/** The `User-Agent` of this program's requests: the moniker (name and version), then the system. */
fun userAgentString(monikerProvider: () -> String): String =
  "${monikerProvider()} (${Os.current.kernelName} ${Os.currentVersion}; ${CpuArch.current.archName})"
