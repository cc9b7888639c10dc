/*
 * Serves the daemon's IntelliJ endpoints: it logs each request, then reads or writes IntelliJ
 * workspace and open-method entities. Reads go straight over IntelliJWorkspaceEntity.all(). Writes
 * run inside a fleet kernel change block and return the upserted entity ids as strings. Icons from
 * requests are mapped to the app's Icon type through convert.
 */
package com.jetbrains.app.daemon.endpoints.intellij.server

import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijIdeDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertResponse
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertResponse
import com.jetbrains.app.daemon.endpoints.runtime.server.queryString
import com.jetbrains.app.daemon.endpoints.workspaces.server.workspaceId
import com.jetbrains.app.daemon.products.intellij.workspaces.IntelliJWorkspaceEntity
import com.jetbrains.app.daemon.products.intellij.workspaces.OpenWithLocalIntelliJ
import com.jetbrains.app.daemon.products.intellij.workspaces.ProductCode
import com.jetbrains.app.environments.LocalEnvironmentEntity
import com.jetbrains.app.logger.info
import com.jetbrains.app.workspaces.Icon
import fleet.kernel.change
import java.nio.file.Paths
import kotlin.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DaemonIntellijApiServerImpl : DaemonIntellijApiServer {

  override suspend fun intellijDiscover(request: IntellijIdeDiscoveryRequest) {
    LOG.info("/intellij/discover $request")
    // Discovery runs under NonCancellable, so once it has started it runs to the end even if the
    // caller's coroutine is cancelled.
    withContext(NonCancellable) {
      discoverRequest(request)
    }
  }

  override suspend fun listWorkspaces(id: List<String>?): List<IntellijWorkspace> {
    LOG.info("GET /intellij/workspaces${queryString("id" to id)}")
    // A null id list means no filter. A given list becomes a set of workspace ids, so duplicate
    // ids collapse. An empty list gives an empty set, which filters out every workspace.
    return id?.map { workspaceId(it) }?.toSet().let { idFilter ->
      IntelliJWorkspaceEntity.all().asSequence()
        .let {
          when (idFilter) {
            null -> it
            else -> it.filter { workspace -> workspace.id in idFilter }
          }
        }
        .map { entity -> entity.toIntellijWorkspace() }
        .toList()
    }
  }

  override suspend fun batchUpsertWorkspaces(request: IntellijWorkspacesBatchUpsertRequest): IntellijWorkspacesBatchUpsertResponse {
    LOG.info("POST /intellij/workspaces workspaces.size=${request.workspaces.size}")
    // All upserts share one change block, and the returned ids follow request order, one id per
    // input workspace.
    val ids = change {
      // Each workspace is attached to the single local environment. A missing productCodes becomes
      // an empty set. lastModified is read as epoch milliseconds, so 1500 becomes 1.5 seconds
      // after the epoch.
      request.workspaces.map { workspace ->
        IntelliJWorkspaceEntity.upsert(
          scope = this,
          path = workspace.path,
          title = workspace.title,
          environment = LocalEnvironmentEntity.single(),
          productCodes = workspace.productCodes?.map(::ProductCode)?.toSet() ?: emptySet(),
          icon = workspace.icon?.let(::convert),
          lastModified = workspace.lastModified?.let(Instant::fromEpochMilliseconds)
        ).id.toString()
      }
    }
    return IntellijWorkspacesBatchUpsertResponse {
      this.ids = ids
    }
  }

  override suspend fun upsertOpenMethod(request: IntellijOpenMethodUpsertRequest): IntellijOpenMethodUpsertResponse {
    LOG.info("POST /intellij/open-methods $request")
    // The path is parsed before the change block, so a malformed path throws before any write
    // happens.
    val toolPath = Paths.get(request.toolPath)
    val openMethod = change {
      OpenWithLocalIntelliJ.upsert(
        scope = this,
        toolPath = toolPath,
        productCode = ProductCode(request.productCode),
        toolName = request.toolName,
        icon = request.icon?.let(::convert)
      )
    }
    return IntellijOpenMethodUpsertResponse {
      id = openMethod.id.toString()
    }
  }

  /**
   * Copies the light and dark URL strings unchanged into the app's Icon.
   */
  private fun convert(icon: com.jetbrains.app.daemon.endpoints.intellij.shared.model.Icon): Icon =
    Icon(lightUrlString = icon.light, darkUrlString = icon.dark)
}
