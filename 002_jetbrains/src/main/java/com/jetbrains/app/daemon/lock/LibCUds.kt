package com.jetbrains.app.daemon.lock

import com.sun.jna.Library
import com.sun.jna.Native

/** The libc calls that the Unix socket lock makes; errno is kept for [Native.getLastError]. */
internal interface LibCUds : Library {
    fun socket(domain: Int, type: Int, protocol: Int): Int

    fun bind(socket: Int, address: ByteArray, addressLength: Int): Int

    companion object {
        val INSTANCE: LibCUds = Native.load("c", LibCUds::class.java)
    }
}
