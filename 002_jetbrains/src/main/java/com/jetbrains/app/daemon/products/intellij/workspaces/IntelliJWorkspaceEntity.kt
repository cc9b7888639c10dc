/*
 * Keeps a workspace record whose identity is a root path together with an environment, plus the
 * product codes it is tagged with and an optional branch. upsert first calls find to look for a
 * record with the same path in the same environment. If one exists, it updates that record;
 * otherwise it creates one, filling the base workspace fields and then its own attributes. Every
 * write goes through the ChangeScope the caller passes in. roots exposes the single root as a
 * one-element set.
 */
package com.jetbrains.app.daemon.products.intellij.workspaces

import com.jetbrains.app.environments.EnvironmentEntity
import com.jetbrains.app.workspaces.Icon
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.WorkspaceId
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getMany
import com.jetbrains.rhizomedb.set
import kotlinx.serialization.builtins.serializer
import kotlin.time.Instant

class IntelliJWorkspaceEntity(override val eid: EID) : WorkspaceEntity() {
    companion object : WorkspaceEntity.Type<IntelliJWorkspaceEntity>(IntelliJWorkspaceEntity.Companion::class, ::IntelliJWorkspaceEntity) {
        /**
         * Indexed but not unique, because the same path may be recorded once per environment and
         * find tells those apart.
         */
        private val rootAttr = requiredValue("root", String.serializer(), Indexing.INDEXED)
        private val productCodesAttr = manyValues("productCodes", ProductCode.serializer())
        private val branchAttr = optionalValue("branch", String.serializer())

        fun upsert(
            scope: ChangeScope,
            path: String,
            title: String,
            environment: EnvironmentEntity,
            location: String? = null,
            productCodes: Set<ProductCode> = emptySet(),
            branch: String? = null,
            lastModified: Instant? = null,
            icon: Icon? = null,
        ): IntelliJWorkspaceEntity {
            // Location and title play no part in matching; only path and environment decide
            // whether a record already exists.
            val existing = find(path, environment)
            return if (existing != null) {
                // On update, title, location and branch keep their stored values, and product
                // codes are only ever added, never removed.
                // Merge the given product codes into the ones already stored
                scope.set(existing, productCodesAttr, existing.getMany(productCodesAttr) + productCodes)
                // A null icon leaves the stored icon unchanged rather than clearing it.
                if (icon != null) {
                    with(scope) { existing.setIcon(icon) }
                }
                with(scope) { existing.updateLastModified(lastModified) }
                existing
            } else {
                new(scope) {
                    // With no location given, the path doubles as the location, so upsert(path =
                    // "/src/app", location = null) stores "/src/app" for both.
                    val loc = location ?: path
                    fill(title, loc, environment, lastModified, icon)
                    set(rootAttr, path)
                    set(productCodesAttr, productCodes)
                    set(branchAttr, branch)
                }
            }
        }

        fun findById(id: WorkspaceId): IntelliJWorkspaceEntity? {
            // Looks up by the id attribute declared on the base type, not by path.
            return idAttr.entity(id)
        }

        fun find(path: String, environment: EnvironmentEntity): IntelliJWorkspaceEntity? {
            // Returns null when no record has this root in the given environment; if several
            // matched, the first one found is returned.
            return rootAttr.entities(path).firstOrNull { it.environment == environment }
        }
    }

    val root: String by rootAttr
    /**
     * Each workspace has exactly one root, so the set always has one element.
     */
    override val roots: Set<String>
        get() = setOf(root)

    val productCodes: Set<ProductCode> by productCodesAttr

    val branch: String? by branchAttr
}
