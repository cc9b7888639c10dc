package com.jetbrains.app.daemon.auth.jcp

import com.jetbrains.app.daemon.config.configKey
import com.jetbrains.app.oauth.OAuthException
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import com.jetbrains.libraries.ex.serialization.json.extractor

/** The daemon's setting (`config.json`) for the JCP that sign-in starts from; the daemon applies it at start. */
val JCP_BASE_URL_KEY = configKey("jcpBaseUrl", String.serializer(), JcpConfig.baseUrlDefault)

/** What the JCP at a base URL tells about itself: the issuer that signs its users in. */
@Serializable
class JcpEnvironment(val issuer: String)

/** `GET <baseUrl>/environment`. */
suspend fun HttpClient.getJcpEnvironment(baseUrl: String): JcpEnvironment {
  val url = "${baseUrl.trimEnd('/')}/environment"
  val response = get(url)
  val body = response.bodyAsText()
  if (response.status != HttpStatusCode.OK) {
    throw OAuthException("JCP environment request GET $url failed", null, response.status.value, body)
  }
  return extractor.decodeFromString(JcpEnvironment.serializer(), body)
}

interface JcpHandler {
  suspend fun getBaseUrl(): String

  suspend fun setBaseUrl(baseUrl: String)
}

/** An absolute http(s) URL with a host; anything else is an [IllegalArgumentException]. */
fun validateJcpBaseUrl(baseUrl: String) {
  val uri = runCatching { URI(baseUrl) }.getOrNull()
  require(uri != null && uri.scheme in setOf("http", "https") && !uri.host.isNullOrEmpty()) {
    "Invalid JCP base URL '$baseUrl'"
  }
}
