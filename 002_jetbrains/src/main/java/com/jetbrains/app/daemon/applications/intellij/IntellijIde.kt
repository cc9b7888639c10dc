package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.logger.info
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.use
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.decodeFromStream

class IntellijIde(override val eid: EID) : Entity {
    val installDirectory: String by installDirectoryAttr
    val lastReportedAt: Instant by lastReportedAtAttr

    companion object : DurableEntityType<IntellijIde>(IntellijIde::class, ::IntellijIde) {
        private val installDirectoryAttr = requiredValue("installDirectory", String.serializer(), Indexing.UNIQUE)
        private val lastReportedAtAttr = requiredValue("lastReportedAt", Instant.Companion.serializer())

        suspend fun createOrUpdate(installDirectory: String, now: Instant = Clock.System.now()): IntellijIde {
            // Filesystem checks run on the IO dispatcher, before and outside the change
            // transaction.
            val canonicalAsString = withContext(Dispatchers.IO) {
                val path = Path.of(installDirectory)
                if (!Files.exists(path)) {
                    error("The path '${installDirectory}' does not exist")
                }
                // Resolving symlinks and relative segments makes every spelling of one install map
                // to the same unique key, so it yields one entity.
                val canonical = path.toRealPath()
                val buildInfo = findProductInfoInInstallDir(canonical)
                if (!Files.exists(buildInfo)) {
                    error("The path '${installDirectory}' does not contain product-info.json")
                }
                canonical.toString()
            }

            return change {
                // Lookup by the unique attribute inside one change: repeated calls only refresh
                // lastReportedAt instead of adding entities.
                val existing = entity(installDirectoryAttr, canonicalAsString)
                if (existing != null) {
                    existing[lastReportedAtAttr] = now
                    existing
                }
                else {
                    new {
                        this[installDirectoryAttr] = canonicalAsString
                        this[lastReportedAtAttr] = now
                        this[Durable.storageKeyAttr] = daemonStorageKey
                    }
                }
            }
        }

        /**
         * Reads product-info.json of every stored IDE. This deletes entities whose directory
         * vanished, and throws if one lacks the file.
         */
        suspend fun find(buildNumber: String): IntellijIde? {
            return all().find { it.readProductInfo()?.buildNumber == buildNumber }
        }
    }

    internal suspend fun readProductInfo(): ProductInfo? {
        val basePath = Path.of(installDirectory)
        // An install directory that vanished drops its entity and yields null rather than failing.
        if (!Files.exists(basePath)) {
            logger.info("The IDE at '$installDirectory' does not exist, removing it from the database")
            change {
                delete(this@IntellijIde)
            }
            return null
        }

        val path = findProductInfoInInstallDir(installDirectory)
        if (!Files.exists(path)) {
            error("The path '$installDirectory' does not contain product-info.json")
        }
        // Read and JSON decoding errors propagate to the caller.
        return Files.newInputStream(path).use { stream ->
            productInfoJson.decodeFromStream(ProductInfo.serializer(), stream)
        }
    }
}
