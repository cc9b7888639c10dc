package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * Logger private to this file, tagged with the handler's name.
 */
private val DOWNLOAD_LOG = Logger.tag("IjentDownloadRequestHandler")
