/*
 * Loads the native proc library through JNA and exposes proc_pidinfo, which fills a JNA Structure
 * with process information.
 */
package com.jetbrains.app.daemon.os.process.token

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Structure

interface LibProc : Library {
  fun proc_pidinfo(pid: Int, flavor: Int, arg: Long, buffer: Structure, buffersize: Int): Int

  companion object {
    val INSTANCE: LibProc = Native.load("proc", LibProc::class.java)
  }
}
