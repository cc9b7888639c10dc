/*
 * Supplies a UUID string stored in a host_id file under the daemon data directory, creating and
 * saving a new one when none is readable. The lazy value is computed once per process. Any failure
 * while generating or writing the id is logged and yields null rather than throwing.
 */
package com.jetbrains.app.daemon.observability.diogen

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.warn
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.createParentDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

internal object DaemonHostId {
    private const val HOST_ID_FILE_NAME = "host_id"

    val value: String? by lazy {
        readOrGenerate(DaemonPaths.dataDirectory.resolve(HOST_ID_FILE_NAME))
    }

    internal fun readOrGenerate(file: Path): String? {
        return runCatching {
            // An unreadable or malformed stored id is replaced by a freshly generated one
            runCatching { file.readText().trim() }.getOrNull()?.takeIf { isValid(it) } ?: run {
                val id = UUID.randomUUID().toString()
                // Creating the parent directories first lets the first write succeed before the
                // data directory exists.
                file.createParentDirectories()
                file.writeText(id)
                id
            }
        }.onFailure { t ->
            LOG.warn("Failed to obtain a stable host id for error reporting", t)
        }.getOrNull()
    }

    private fun isValid(id: String): Boolean =
        runCatching { UUID.fromString(id) }.isSuccess
}
