package com.jetbrains.libraries.ex.kotlin.nio.file

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Moves this file or folder to [target] in one step, replacing a file there. */
fun Path.atomicMoveTo(target: Path) {
  Files.move(this, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
}
