/*
 * Exposes one fixed version string through a singleton object.
 */
package com.jetbrains.app.daemon.info

object BuildInfo {
    /**
     * Plain val, not const, so Java callers read it through getVERSION().
     */
    val VERSION = "0.8.6886"
}
