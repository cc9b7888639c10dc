package com.jetbrains.app.daemon.entry.main.runtime

/** A running daemon process as its heartbeat describes it. */
class DaemonProcess(val info: DaemonStartupProcessInfo, val handle: ProcessHandle)
