package com.jetbrains.app.daemon.info

import com.jetbrains.app.os.Os
import java.nio.file.Path

/**
 * Off a native image the start script passes its own path first; the entry point keeps it here,
 * since the JVM's own command is `java`.
 */
const val EXECUTABLE_PROPERTY = "jetbrainsd.executable"

/** The executable that this process runs as. */
val thisExecutable: Path
  get() = Path.of(System.getProperty(EXECUTABLE_PROPERTY) ?: ProcessHandle.current().info().command().get())

/** The bundle this process runs from: the executable's folder, or the `.app` around it on macOS. */
val thisBundleDirectory: Path
  get() = thisExecutable.parent.let { if (Os.isMac() && it.endsWith(Path.of("Contents", "MacOS"))) it.parent.parent else it }
