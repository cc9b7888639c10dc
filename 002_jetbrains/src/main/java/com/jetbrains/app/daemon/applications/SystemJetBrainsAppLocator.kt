/*
 * Abstracts how an installed JetBrains app directory is found, returning null when there is none.
 */
package com.jetbrains.app.daemon.applications

import java.nio.file.Path

interface SystemJetBrainsAppLocator {
  fun findJetBrainsApp(): Path?
}
