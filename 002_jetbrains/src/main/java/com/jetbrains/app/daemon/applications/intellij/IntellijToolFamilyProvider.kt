package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.app.daemon.tools.ToolCandidate
import com.jetbrains.app.daemon.tools.ToolFamilyProvider
import com.jetbrains.app.daemon.tools.ToolSelector
import com.jetbrains.app.daemon.uri.handler.shared.ProtocolRoutingCandidate
import com.jetbrains.app.daemon.uri.handler.shared.ProtocolRoutingRequest
import java.net.URI
import java.nio.file.Path

/**
 * Every operation delegates to an IntelliJ-specific extension function, passing this provider or
 * the IDE along.
 */
internal class IntellijToolFamilyProvider : ToolFamilyProvider<IntellijIde> {
    override val toolFamily = "intellij"

    /**
     * A null selector is forwarded as is; the extension on ToolSelector? decides what null means.
     */
    override suspend fun listToolCandidates(selector: ToolSelector?): List<ToolCandidate<IntellijIde>> =
        selector.getIntellijToolCandidates(this)

    override suspend fun listUriRoutingCandidates(request: ProtocolRoutingRequest): List<ProtocolRoutingCandidate<IntellijIde>> =
        request.getProtocolRoutingCandidates(this)

    override suspend fun handleUri(tool: IntellijIde, uri: URI) =
        tool.invokeIntellijUriHandler(uri)

    override suspend fun openPath(tool: IntellijIde, path: Path) =
        tool.invokeIntellijOpenPathHandler(path)
}
