package com.jetbrains.app.daemon.ijent.download

internal interface IjentResourceProvider {

  /**
   * Nullable result: callers must handle no distribution for this version.
   */
  suspend fun getDistribution(version: String): IjentDistribution?

}
