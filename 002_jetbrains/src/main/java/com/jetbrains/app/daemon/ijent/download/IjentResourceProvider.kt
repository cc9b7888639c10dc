/*
 * Declares a lookup of an ijent distribution by version, plus helpers for trimming URLs and
 * validating checksums.
 */
package com.jetbrains.app.daemon.ijent.download

internal interface IjentResourceProvider {

  suspend fun getDistribution(version: String): IjentDistribution?

}

internal fun String.trimTrailingSlash() = this.dropLastWhile { it == '/' }

internal fun String.isSha1(): Boolean {
  // Only 40 lowercase hex characters pass, so uppercase hex is rejected.
  return this.length == 40 && this.all { it in '0'..'9' || it in 'a'..'f' }
}
