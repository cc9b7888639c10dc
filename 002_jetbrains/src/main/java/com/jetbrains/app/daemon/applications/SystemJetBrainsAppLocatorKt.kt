/*
 * Records the app installation directory. A directory that is already stored is kept and only
 * logged; otherwise the locator is asked, and any path it finds is saved inside a change block.
 */
@file:JvmName("SystemJetBrainsAppLocatorKt")

package com.jetbrains.app.daemon.applications

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import fleet.kernel.change

private val LOG = Logger.tag("SystemJetBrainsAppLocator")

suspend fun lookForAppInstallationPath(appLocator: SystemJetBrainsAppLocator) {
  JetBrainsApp.appDirectory()?.let {
    LOG.info("App installed at: $it")
    return
  }
  LOG.debug("Looking for app installation path...")
  val discoveredDir = appLocator.findJetBrainsApp()
  // A null result leaves the stored app directory unset.
  if (discoveredDir == null) {
    LOG.debug("No known app installation")
    return
  }

  LOG.info("Discovered app installation at '$discoveredDir'")
  change { JetBrainsApp.createOrUpdate(discoveredDir.toString()) }
}
