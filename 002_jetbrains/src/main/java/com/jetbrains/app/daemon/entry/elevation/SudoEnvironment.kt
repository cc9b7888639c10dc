/*
 * Holds the sudo user's name, uid, gid and home, which the de-elevation code fills from a matching
 * passwd entry.
 */
package com.jetbrains.app.daemon.entry.elevation

data class SudoEnvironment(
    val user: String,
    val uid: Int,
    val gid: Int,
    val home: String,
)
