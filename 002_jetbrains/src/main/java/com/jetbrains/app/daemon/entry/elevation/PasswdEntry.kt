/*
 * Holds a user's name, numeric user and group IDs, and home directory.
 */
package com.jetbrains.app.daemon.entry.elevation

class PasswdEntry(
    val name: String,
    val uid: Int,
    val gid: Int,
    val home: String,
)
