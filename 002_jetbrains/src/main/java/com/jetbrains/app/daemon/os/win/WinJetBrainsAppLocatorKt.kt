/*
 * Package-level logger, tagged with the locator's name, used by WinJetBrainsAppLocator.
 */
package com.jetbrains.app.daemon.os.win

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

internal val logger = Logger.tag("WinJetBrainsAppLocator")
