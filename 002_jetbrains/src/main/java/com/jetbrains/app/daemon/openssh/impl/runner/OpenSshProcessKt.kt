package com.jetbrains.app.daemon.openssh.impl.runner

/**
 * 16 * 1024 = 16384 bytes, visible only inside this file.
 */
private const val BUFFER_SIZE = 16 * 1024
