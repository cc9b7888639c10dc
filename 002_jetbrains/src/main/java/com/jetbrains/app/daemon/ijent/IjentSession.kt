package com.jetbrains.app.daemon.ijent

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * File-private logger; its entries carry the IjentSession tag.
 */
private val LOG = Logger.tag("IjentSession")
