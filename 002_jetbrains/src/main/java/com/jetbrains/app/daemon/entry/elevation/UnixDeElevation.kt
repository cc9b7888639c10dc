package com.jetbrains.app.daemon.entry.elevation

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure

object UnixDeElevation {

    /**
     * Stops at the first failed step. The last step re-tests privileges after the drop instead of
     * relying only on dropPrivileges returning true.
     */
    fun ensureSafePrivileges(): Boolean {
        val env = resolveSudoEnvironment() ?: run {
            System.err.println("Refusing to run with unsafe elevated privileges: cannot resolve SUDO environment")
            return false
        }
        if (!dropPrivileges(env)) {
            System.err.println("Refusing to run with unsafe elevated privileges: failed to drop elevated privileges")
            return false
        }
        if (!ElevatedPrivilegeCheck.isSafeToRunWithCurrentPrivileges()) {
            System.err.println("Refusing to run with unsafe elevated privileges: still elevated after de-elevation")
            return false
        }
        return true
    }

    /**
     * Resolves the target user's identity from `SUDO_USER`/`SUDO_UID`/`SUDO_GID`,
     * cross-validated against `getpwuid(SUDO_UID)`. Returns null if any env var is
     * missing/malformed or the passwd entry does not match the sudo-provided identity.
     */
    fun resolveSudoEnvironment(): SudoEnvironment? {
        // A blank SUDO_USER is treated the same as an unset one.
        val user = System.getenv("SUDO_USER")?.takeIf { it.isNotBlank() } ?: run {
            System.err.println("De-elevation not possible: SUDO_USER is not set")
            return null
        }
        // toIntOrNull rejects non-numeric text and values outside Int range, e.g. "4294967296".
        val uid = System.getenv("SUDO_UID")?.toIntOrNull() ?: run {
            System.err.println("De-elevation not possible: SUDO_UID is missing or not a valid integer")
            return null
        }
        val gid = System.getenv("SUDO_GID")?.toIntOrNull() ?: run {
            System.err.println("De-elevation not possible: SUDO_GID is missing or not a valid integer")
            return null
        }
        return resolveSudoEnvironment(user, uid, gid)
    }

    /**
     * Cross-validates the sudo-provided identity ([sudoUser], [sudoUid], [sudoGid]) against the
     * OS passwd database (`getpwuid`). Returns a [SudoEnvironment] only when the
     * passwd entry matches all three values; otherwise logs the first mismatch/lookup
     * failure to stderr and returns null.
     */
    internal fun resolveSudoEnvironment(sudoUser: String, sudoUid: Int, sudoGid: Int): SudoEnvironment? {
        val entry = lookupPasswd(sudoUid) ?: run {
            System.err.println("De-elevation not possible: getpwuid($sudoUid) returned null")
            return null
        }
        if (entry.name != sudoUser) {
            System.err.println("De-elevation not possible: SUDO_USER '$sudoUser' does not match passwd name '${entry.name}' for UID $sudoUid")
            return null
        }
        if (entry.gid != sudoGid) {
            System.err.println("De-elevation not possible: SUDO_GID $sudoGid does not match passwd GID ${entry.gid} for UID $sudoUid")
            return null
        }
        // home is always taken from passwd. entry.gid equals sudoGid once the check above has
        // passed.
        return SudoEnvironment(user = entry.name, uid = sudoUid, gid = entry.gid, home = entry.home)
    }

    /**
     * Drops root privileges in place via `setgid` → `initgroups` → `setuid` to
     * [env]'s uid/gid (supplementary groups freshly initialized via `initgroups`,
     * not inherited), verifies that `geteuid()` now equals [SudoEnvironment.uid], and
     * updates the `user.home` JVM system property to [SudoEnvironment.home].
     * Returns true only if all steps succeed; false means a step failed and the
     * failure has already been logged to stderr.
     */
    fun dropPrivileges(env: SudoEnvironment): Boolean {
        // setuid must come last: once the uid is no longer root, setgid and initgroups would fail
        // for lack of privilege. initgroups replaces root's supplementary group list.
        val libc = Native.load("c", DeElevationLibC::class.java)

        if (libc.setgid(env.gid) != 0) {
            System.err.println("De-elevation failed: setgid(${env.gid}) returned non-zero")
            return false
        }
        if (libc.initgroups(env.user, env.gid) != 0) {
            System.err.println("De-elevation failed: initgroups('${env.user}', ${env.gid}) returned non-zero")
            return false
        }
        if (libc.setuid(env.uid) != 0) {
            System.err.println("De-elevation failed: setuid(${env.uid}) returned non-zero")
            return false
        }

        // A zero return from setuid is not trusted alone; the effective uid is read back and
        // compared.
        val newEuid = libc.geteuid()
        if (newEuid != env.uid) {
            System.err.println("De-elevation failed: geteuid() is $newEuid, expected ${env.uid}")
            return false
        }

        // Later JVM code reading user.home sees the target user's home. Environment variables such
        // as HOME are not changed here.
        System.setProperty("user.home", env.home)
        System.err.println("Successfully de-elevated from root to user '${env.user}' (uid=${env.uid}, gid=${env.gid})")
        return true
    }

    /**
     * Returns null for an unknown uid or a missing name or home. Each `?: return null` inside the
     * constructor call exits lookupPasswd itself.
     */
    internal fun lookupPasswd(uid: Int): PasswdEntry? {
        val libc = Native.load("c", DeElevationLibC::class.java)
        // getpwuid returns static storage that a later call may overwrite, so fields are copied
        // into PasswdEntry right away.
        val ptr = libc.getpwuid(uid) ?: return null
        // Any non-Linux platform is read with the macOS layout. The layouts differ after pw_gid,
        // so the wrong one would misread pw_dir.
        return if (Platform.isLinux()) {
            val passwd = LinuxPasswd(ptr).also { it.read() }
            PasswdEntry(
                name = passwd.pw_name ?: return null,
                uid = passwd.pw_uid,
                gid = passwd.pw_gid,
                home = passwd.pw_dir ?: return null,
            )
        } else {
            val passwd = MacPasswd(ptr).also { it.read() }
            PasswdEntry(
                name = passwd.pw_name ?: return null,
                uid = passwd.pw_uid,
                gid = passwd.pw_gid,
                home = passwd.pw_dir ?: return null,
            )
        }
    }

    private interface DeElevationLibC : Library {
        @Suppress("FunctionName")
        fun setuid(uid: Int): Int

        @Suppress("FunctionName")
        fun setgid(gid: Int): Int

        @Suppress("FunctionName")
        fun geteuid(): Int

        @Suppress("FunctionName")
        fun initgroups(user: String, group: Int): Int

        @Suppress("FunctionName")
        fun getpwuid(uid: Int): Pointer?
    }

    // macOS (BSD) struct passwd — includes pw_change, pw_class, pw_expire and pw_fields.
    @Structure.FieldOrder(
        "pw_name", "pw_passwd", "pw_uid", "pw_gid", "pw_change",
        "pw_class", "pw_gecos", "pw_dir", "pw_shell", "pw_expire", "pw_fields",
    )
    /**
     * FieldOrder must match the native struct exactly, because JNA derives offsets from it. That
     * includes the platform-width NativeLong fields.
     */
    class MacPasswd(p: Pointer) : Structure(p) {
        @JvmField var pw_name: String? = null
        @JvmField var pw_passwd: String? = null
        @JvmField var pw_uid: Int = 0
        @JvmField var pw_gid: Int = 0
        @JvmField var pw_change: NativeLong = NativeLong(0)
        @JvmField var pw_class: String? = null
        @JvmField var pw_gecos: String? = null
        @JvmField var pw_dir: String? = null
        @JvmField var pw_shell: String? = null
        @JvmField var pw_expire: NativeLong = NativeLong(0)
        @JvmField var pw_fields: Int = 0
    }

    // Linux (glibc) struct passwd — no pw_change/pw_class fields.
    @Structure.FieldOrder(
        "pw_name", "pw_passwd", "pw_uid", "pw_gid", "pw_gecos", "pw_dir", "pw_shell",
    )
    class LinuxPasswd(p: Pointer) : Structure(p) {
        @JvmField var pw_name: String? = null
        @JvmField var pw_passwd: String? = null
        @JvmField var pw_uid: Int = 0
        @JvmField var pw_gid: Int = 0
        @JvmField var pw_gecos: String? = null
        @JvmField var pw_dir: String? = null
        @JvmField var pw_shell: String? = null
    }
}
