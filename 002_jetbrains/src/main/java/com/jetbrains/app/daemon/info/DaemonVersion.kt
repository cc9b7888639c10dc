package com.jetbrains.app.daemon.info

import com.jetbrains.app.tool.version.Version

/** The version of this daemon, as built ([BuildInfo.VERSION]). */
object DaemonVersion {
  val CURRENT_STRING: String = BuildInfo.VERSION
  val CURRENT: Version = checkNotNull(Version.parseOrNull(CURRENT_STRING)) { "Invalid build version $CURRENT_STRING" }
}

/** True inside a GraalVM native image, whose builder and runtime set this property. */
fun isRunningAsNativeImage(): Boolean = System.getProperty("org.graalvm.nativeimage.imagecode") != null

/** Names the daemon and its version in the `User-Agent` of its requests. */
val USER_AGENT_MONIKER: () -> String = { "jetbrainsd/${DaemonVersion.CURRENT_STRING}" }
