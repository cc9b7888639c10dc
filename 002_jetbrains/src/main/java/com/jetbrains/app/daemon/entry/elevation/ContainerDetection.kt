/*
 * Reports whether a Linux process runs inside a container by scanning two proc files for container
 * markers, returning true on the first match. Callers on other systems fail the require check.
 */
package com.jetbrains.app.daemon.entry.elevation

import com.jetbrains.app.os.Os
import java.nio.file.Path

object ContainerDetection {
    fun isRunningInContainer(): Boolean {
        require(Os.isLinux) { "Container detection is only supported on Linux" }

        if (hasMatchingLineInFile(Path.of("/proc/self/cgroup"), """name=openrc:/docker""".toRegex())) {
            return true
        }

        if (hasMatchingLineInFile(Path.of("/proc/self/mountinfo"), """/docker/containers/[a-z0-9]{64}/""".toRegex())) {
            return true
        }

        return false
    }
}
