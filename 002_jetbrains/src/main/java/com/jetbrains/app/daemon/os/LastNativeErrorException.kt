/*
 * Wraps a failed native call as an exception whose message joins the last native error code in
 * hex, the call name and any details.
 */
package com.jetbrains.app.daemon.os

import com.sun.jna.Native

class LastNativeErrorException private constructor(
    val errorCode: Int,
    val callName: String,
    val details: String?,
) : RuntimeException() {
    /**
     * Reads the code from JNA's Native.getLastError, so it must be built right after the failing
     * call.
     */
    constructor(
        callName: String,
        details: String? = null,
    ) : this(Native.getLastError(), callName, details)

    @OptIn(ExperimentalStdlibApi::class)
    override val message: String
        get() = buildString {
            append("0x")
            // Pads to eight lowercase digits, so code 5 with call "open" gives "0x00000005 open".
            append(errorCode.toHexString())
            append(" ")
            append(callName)
            if (details != null) {
                append(" ")
                append(details)
            }
        }
}
