/*
 * Describes a way to open IntelliJ workspaces by launching a local IDE executable on the workspace
 * root. Records are keyed uniquely by the executable's path, so calling upsert again for a known
 * path updates that record instead of adding another. canOpen accepts only IntelliJ workspaces in
 * a local environment whose product codes include this tool's code. open launches the executable
 * off the calling thread and turns any launch failure into a logged false result.
 */
package com.jetbrains.app.daemon.products.intellij.workspaces

import com.jetbrains.app.daemon.applications.intellij.startDetached
import com.jetbrains.app.environments.LocalEnvironmentEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.workspaces.Icon
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.libraries.ex.serialization.PathSerializer
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.upsert
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LOG = Logger.tag("OpenWithLocalIntelliJ")

class OpenWithLocalIntelliJ(override val eid: EID) : OpenMethodEntity() {
    companion object : OpenMethodEntity.Type<OpenWithLocalIntelliJ>(OpenWithLocalIntelliJ.Companion::class, ::OpenWithLocalIntelliJ) {
        /**
         * The unique index is what upsert matches on, so one record exists per executable path.
         */
        private val toolPathAttr = requiredValue("toolPath", PathSerializer, Indexing.UNIQUE)
        private val productCodeAttr = requiredValue("productCode", ProductCode.serializer())

        fun upsert(
            scope: ChangeScope,
            toolPath: Path,
            productCode: ProductCode,
            toolName: String,
            icon: Icon? = null,
        ): OpenWithLocalIntelliJ = scope.upsert(
            OpenWithLocalIntelliJ,
            toolPathAttr,
            toolPath
        ) {
            // Runs on both insert and update, so a changed tool name or icon overwrites the stored
            // one.
            fill(toolName, icon)
            set(productCodeAttr, productCode)
        }
    }

    val toolPath: Path by toolPathAttr
    val productCode: ProductCode by productCodeAttr

    // A workspace tagged with two product codes can be opened by a tool of either code, but only
    // when it lives in a local environment.
    override suspend fun canOpen(workspace: WorkspaceEntity): Boolean {
        return workspace is IntelliJWorkspaceEntity
            && workspace.environment is LocalEnvironmentEntity
            && productCode in workspace.productCodes
    }

    override suspend fun open(workspace: WorkspaceEntity): Boolean {
        // Only the type is checked here; environment and product code are checked in canOpen.
        if (workspace !is IntelliJWorkspaceEntity) return false
        val workspacePath = workspace.root
        // Starting a process blocks the thread, so the launch runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                // The root goes in as one argument with no shell, so spaces in it stay intact.
                // Success means the process started, not that it finished. It is started as an
                // IDE is, so it never blocks on a pipe nobody reads.
                startDetached(ProcessBuilder(toolPath.toString(), workspacePath))
                true
            } catch (e: Exception) {
                // The exception is logged and swallowed, so callers learn of the failure only
                // through the false result.
                LOG.error("Failed to open workspace id=$id(path=$workspacePath) with '$title': ${e.message}",e)
                false
            }
        }
    }
}
