/*
 * Tells whether any line of a UTF-8 text file matches a regex, treating a missing file as no
 * match.
 */
@file:JvmName("ContainerDetectionKt")

package com.jetbrains.app.daemon.entry.elevation

import java.nio.file.Files
import java.nio.file.Path

internal fun hasMatchingLineInFile(filePath: Path, regex: Regex): Boolean {
    if (Files.notExists(filePath)) {
        return false
    }

    // any stops at the first matching line, so at most one line is printed to stderr.
    return Files.readAllLines(filePath, Charsets.UTF_8).any { line ->
        regex.containsMatchIn(line).also { containsMatch ->
            if (containsMatch) {
                System.err.println("Detected container via $filePath: $line")
            }
        }
    }
}
