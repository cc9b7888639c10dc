package com.jetbrains.app.daemon.endpoints.environments.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * File-private logger; its entries carry the DaemonEnvironmentsApiServer tag.
 */
private val LOG = Logger.tag("DaemonEnvironmentsApiServer")
