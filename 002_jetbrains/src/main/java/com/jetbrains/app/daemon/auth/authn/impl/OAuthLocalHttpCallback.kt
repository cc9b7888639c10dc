/*
 * Runs a loopback HTTP server that receives an OAuth authorization redirect and hands the returned
 * code to a suspended caller. createLocalHttpCallback starts the server, builds the redirect URI
 * from the bound port, and returns an OAuthCallback that shares a CompletableDeferred with the GET
 * handler. awaitCallback opens the authorization URI and suspends on that deferred. handleCallback
 * checks the state and completes the deferred with the code or the error, and close cancels it and
 * stops the server.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.oauth.OAuthCallback
import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher
import com.jetbrains.app.logger.debug
import com.jetbrains.app.oauth.OAuthException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ConnectorType
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.lang.invoke.MethodHandles
import java.net.URI
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred

private const val CALLBACK_PATH = "/callback/authn"

internal suspend fun createLocalHttpCallback(
  uriLauncher: SystemUriLauncher,
  expectedState: String
): OAuthCallback {
  LOG.debug("OAuth callback: starting...")
  val codeDeferred = CompletableDeferred<String>()

  val server = startServer(expectedState, codeDeferred)
  val serverCloseable = server.closeable()

  // If the port cannot be resolved, the deferred is failed and the server is stopped before the
  // error is rethrown, so no server stays running.
  val boundPort = try {
    server.port()
  }
  catch (t: Throwable) {
    codeDeferred.completeExceptionally(t)
    serverCloseable.use {
      throw t
    }
  }

  LOG.debug("OAuth callback: started on port $boundPort")

  return object : OAuthCallback {
    override fun toString(): String = "OAuth callback at http://localhost:$boundPort"
    override val redirectUri: URI = URI.create("http://localhost:$boundPort$CALLBACK_PATH")

    override suspend fun awaitCallback(authUri: URI): String {
      uriLauncher.openUri(authUri)
      // A state mismatch or missing code is rethrown here, because handleCallback completes the
      // deferred exceptionally.
      return codeDeferred.await()
    }

    override fun close() {
      LOG.debug("Closing $this...")
      // Cancelling wakes any awaitCallback still suspended; once the deferred has completed, this
      // has no effect.
      codeDeferred.cancel()
      serverCloseable.close()
    }
  }
}

private fun startServer(expectedState: String, codeDeferred: CompletableDeferred<in String>) = embeddedServer(
  CIO,
  port = 0,
  host = "127.0.0.1"
) {
  routing {
    get(CALLBACK_PATH) {
      handleCallback(call, expectedState, codeDeferred)
    }
  }
}.start(wait = false)

@Suppress("UnstableApiUsage")
private suspend fun handleCallback(
  call: ApplicationCall,
  expectedState: String,
  codeDeferred: CompletableDeferred<in String>
) {
  // Requests sent from a web page carry an Origin header and are refused
  val origin = call.request.headers[HttpHeaders.Origin]
  if (origin != null) {
    val page = loadCallbackResource("failure.html")
    call.respondText(page, status = HttpStatusCode.Forbidden)
    return
  }

  try {
    val code = authorizationCode(expectedState, call.parameters)
    try {
      val page = loadCallbackResource("success.html")
      call.respondText(page, ContentType.Text.Html)
    }
    finally {
      // The finally block releases the code even if sending the page fails; a CompletableDeferred
      // completes once, so later requests cannot replace the first result.
      codeDeferred.complete(code)
    }
  }
  catch (t: Throwable) {
    try {
      val page = loadCallbackResource("failure.html")
      call.respondText(page, ContentType.Text.Html, HttpStatusCode.BadRequest)
    }
    finally {
      // Any failure, including a failed response write, reaches awaitCallback as this exception.
      codeDeferred.completeExceptionally(t)
    }
  }
}

private fun authorizationCode(expectedState: String, parameters: Parameters): String {
  // For example, with state=abc expected, state=abc and code=xyz returns xyz, while state=abd
  // throws.
  val state = parameters["state"] ?: throw OAuthException("No state in callback: '$parameters'")
  if (state != expectedState) {
    throw OAuthException("Unexpected state: '$parameters'")
  }

  return parameters["code"] ?: throw OAuthException("No code in callback: '$parameters'")
}

private fun loadCallbackResource(name: String): String {
  val thisClass = MethodHandles.lookup().lookupClass()
  return checkNotNull(thisClass.getResourceAsStream("/callback/$name")) {
    "Resource /callback/$name not found"
  }.bufferedReader(Charsets.UTF_8).use { it.readText() }
}

private suspend fun EmbeddedServer<*, *>.port(): Int {
  // Gives the port actually bound, not the 0 that was requested.
  return engine.resolvedConnectors().first { it.type == ConnectorType.HTTP }.port
}

private fun EmbeddedServer<*, *>.closeable(): AutoCloseable {
  return AutoCloseable {
    // Allows up to one second of grace for in-flight requests.
    stop(1.seconds.inWholeMilliseconds, 0)
  }
}
