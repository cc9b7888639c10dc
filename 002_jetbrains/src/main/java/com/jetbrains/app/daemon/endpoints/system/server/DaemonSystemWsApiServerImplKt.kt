/*
 * Holds the tagged logger that DaemonSystemWsApiServerImpl uses for its log calls.
 */
@file:JvmName("DaemonSystemWsApiServerImplKt")

package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

internal val logger = Logger.tag("DaemonSystemWsApiServerImpl")
