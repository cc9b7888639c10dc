/*
 * Pairs a distribution download link with a SHA-1 checksum that may be null.
 */
package com.jetbrains.app.daemon.ijent.download

internal data class IjentDistribution(val link: String, val sha1: String?)
