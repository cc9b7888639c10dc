package com.jetbrains.app.daemon.uri.handler

import com.jetbrains.app.daemon.config.DaemonConfig
import com.jetbrains.app.daemon.uri.handler.shared.debugInfo
import com.jetbrains.app.daemon.uri.handler.shared.FallbackUriHandler
import com.jetbrains.app.daemon.uri.handler.shared.URI_SCHEME
import com.jetbrains.app.daemon.uri.handler.shared.queryParameters
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.trace
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private val LOG = Logger.tag("handleJetBrainsUri")

/**
 * Query parameter names used for smart link confirmation; they are stripped from the URI before routing.
 */
private val SMART_LINK_CONFIRM_PARAM_NAMES = setOf("attempt_id", "attempt_token")

fun smartLinkConfirmEndpoint(config: DaemonConfig): String {
  val base = config[SMART_LINK_ENDPOINT_KEY].trimEnd('/')
  return "$base/confirm"
}

/**
 * Handles a `jetbrains:` URI.
 *
 * For tool URIs carrying smart link confirm parameters (attempt_id + attempt_token), parses them,
 * strips them from the URI before routing, and launches a confirm call after routing completes.
 */
suspend fun handleJetBrainsUri(uriString: String, config: DaemonConfig) {
  val confirmEndpoint = smartLinkConfirmEndpoint(config)
  handleJetBrainsUriInternal(uriString, ::routeUriToTool) { id, token, outcome ->
    smartLinkConfirmScope.launch {
      // Launched in its own scope, so handleJetBrainsUri returns without waiting for the confirm
      // call.
      confirmSmartLink(id, token, outcome, confirmEndpoint)
    }
  }
}

/**
 * All behavioral logic is here, with dependencies injected via `routeFn` and `confirmFn`.
 *
 * Calls `confirmFn` with [SmartLinkOutcome.ACKNOWLEDGED] on successful routing, [SmartLinkOutcome.FAILED] on failed routing,
 * and does not call it at all when the confirm parameters are absent.
 */
suspend fun handleJetBrainsUriInternal(
  uriString: String,
  routeFn: suspend (URI) -> Boolean,
  confirmFn: (attemptId: String, attemptToken: String, outcome: SmartLinkOutcome) -> Unit,
) {
  val uri = URI(uriString)
  require(uri.scheme == URI_SCHEME) {
    "Daemon only handles jetbrains scheme URIs. Got: ${uri.scheme}"
  }
  val uriDebugInfo = uri.debugInfo()
  LOG.trace("Handling URI '$uriDebugInfo'")

  // Both "tool" and "open" hosts take the smart link path.
  if (uri.host != "tool" && uri.host != "open") {
    // Non-tool URIs go to the fallback handler without smart link parameter handling.
    FallbackUriHandler.get().handler(uriString, uriDebugInfo)
    return
  }

  val confirmParams = parseSmartLinkConfirmParams(uri)
  // Confirm parameters are stripped even when parsing returned null because one is missing or
  // empty.
  val routableUri = stripSmartLinkConfirmParams(uri)

  // Routing failures are reported as FAILED when confirmation was requested.
  val success = try {
    routeFn(routableUri)
  } catch (t: Throwable) {
    // Cancellation must propagate so the coroutine stops rather than reporting FAILED.
    if (t is CancellationException) throw t
    // Without confirm parameters there is nobody to report to, so the routing error reaches the
    // caller unchanged.
    if (confirmParams == null) throw t
    false
  }

  if (confirmParams != null) {
    // A false return from routeFn and a caught exception both count as FAILED.
    val outcome = if (success) SmartLinkOutcome.ACKNOWLEDGED else SmartLinkOutcome.FAILED
    confirmFn(confirmParams.attemptId, confirmParams.attemptToken, outcome)
  }
}

fun stripSmartLinkConfirmParams(uri: URI): URI {
  val rawQuery = uri.rawQuery ?: return uri
  var didStrip = false
  val strippedParams = rawQuery.split('&').filterNot { param ->
    val name = param.substringBefore('=')
    val stripped = name in SMART_LINK_CONFIRM_PARAM_NAMES
    if (stripped) didStrip = true
    stripped
  }
  // With nothing stripped, the same URI instance is returned.
  if (!didStrip) return uri
  // If every parameter was stripped, the '?' is omitted entirely.
  val strippedRawQuery = strippedParams.takeIf { it.isNotEmpty() }?.joinToString("&")
  val sb = StringBuilder()
  // Rebuilt from raw components so percent-encoding survives unchanged.
  sb.append(uri.scheme).append(':')
  val authority = uri.rawAuthority
  if (authority != null) {
    sb.append("//").append(authority)
  }
  sb.append(uri.rawPath ?: "")
  if (strippedRawQuery != null) {
    sb.append('?').append(strippedRawQuery)
  }
  val frag = uri.rawFragment
  if (frag != null) {
    sb.append('#').append(frag)
  }
  return URI.create(sb.toString())
}

fun parseSmartLinkConfirmParams(uri: URI): SmartLinkConfirmParams? {
  if (uri.rawQuery == null) return null
  // Empty values count as absent, and only the first of duplicate values is used.
  val attemptId = uri.queryParameters["attempt_id"]?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return null
  val attemptToken = uri.queryParameters["attempt_token"]?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return null
  return SmartLinkConfirmParams(attemptId, attemptToken)
}
