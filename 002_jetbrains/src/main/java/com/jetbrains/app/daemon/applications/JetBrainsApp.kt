/*
 * Keeps at most one persisted record of an app's install directory. Inside a change scope,
 * createOrUpdate overwrites the stored record's directory or creates a new entity tagged with the
 * daemon storage key. getOrNull and appDirectory read it back, and appDirectory also checks that
 * the path exists on disk.
 */
package com.jetbrains.app.daemon.applications

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.builtins.serializer

internal class JetBrainsApp(override val eid: Int) : Entity {
  companion object : DurableEntityType<JetBrainsApp>(JetBrainsApp::class, ::JetBrainsApp) {
    private val installDirectoryAttr = requiredValue("install_directory", String.serializer())

    context(_: ChangeScope)
    fun createOrUpdate(installDirectory: String) {
      getOrNull()?.let {
        it.set(installDirectoryAttr, installDirectory)
      } ?: new_ {
        it[installDirectoryAttr] = installDirectory
        it[Durable.storageKeyAttr] = daemonStorageKey
      }
    }

    fun getOrNull(): JetBrainsApp? {
      // singleOrNull gives null both when no entity exists and when several do, so duplicates read
      // as absent.
      return all().singleOrNull()
    }

    // Null when no app is registered or its install directory no longer exists.
    fun appDirectory(): Path? {
      return getOrNull()?.let { app ->
        Paths.get(app.installDirectory).takeIf { Files.exists(it) }
      }
    }
  }

  val installDirectory: String by installDirectoryAttr
}
