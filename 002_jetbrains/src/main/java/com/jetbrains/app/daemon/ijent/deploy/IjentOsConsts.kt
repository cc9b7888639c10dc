/*
 * Lookup tables tying each supported OS and CPU architecture pair to an IJent executable name and
 * to a uname-style label, plus the reverse lookup of that label.
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os

object IjentOsConsts {
    /**
     * Pairs without a build map to the literal "unsupported" instead of being absent from the map.
     */
    val osArchExecNamingMap = mapOf(
        // for linux targets we must always assume musl libc
        (Os.Linux to CpuArch.X86_64) to "ijent-x86_64-unknown-linux-musl-release",
        (Os.Linux to CpuArch.ARM64) to "ijent-aarch64-unknown-linux-musl-release",
        (Os.Windows to CpuArch.X86_64) to "ijent-x86_64-pc-windows-gnu-release.exe",
        (Os.Windows to CpuArch.ARM64) to "unsupported",
        // no macos intel for target
        (Os.Mac to CpuArch.X86_64) to "unsupported",
        (Os.Mac to CpuArch.ARM64) to "ijent-aarch64-apple-darwin-release",
    )

    val mappedOsArch = mapOf(
        (Os.Linux to CpuArch.X86_64) to "Linux_x86_64",
        (Os.Linux to CpuArch.ARM64) to "Linux_aarch64",
        (Os.Windows to CpuArch.X86_64) to "Windows_AMD64",
        (Os.Windows to CpuArch.ARM64) to "Windows_ARM64",
        (Os.Mac to CpuArch.X86_64) to "Darwin_x86_64",
        (Os.Mac to CpuArch.ARM64) to "Darwin_arm64",
    )

    /**
     * Inverts mappedOsArch, so "Darwin_arm64" becomes (Os.Mac, CpuArch.ARM64). Every label is
     * distinct, so no entry is lost in the inversion.
     */
    val commonUnamesToPair = mappedOsArch.map { (k, v) -> v to k }.toMap()
}
