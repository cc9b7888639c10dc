// Stand-in: the sign-in service (the JCP environment and its OAuth 2.0 / OpenID Connect issuer), which
// is not rebuilt. It answers what the daemon asks and nothing more: the environment with its issuer,
// discovery, authorize (the user is [SignInService.user], no login page), the token endpoint for
// authorization_code (PKCE S256), refresh_token and switch_audience with RS256-signed ID tokens,
// revocation, the org-user-info JWT and the organizations behind the bearer token.
// Runs and tests start it on loopback.
package stubs.signin

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier
import com.nimbusds.oauth2.sdk.token.BearerAccessToken
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The service on `127.0.0.1:`[port] (0: any free port); [url] is both the JCP base URL and the issuer. */
class SignInService(port: Int = 0) : AutoCloseable {
  /** The one user that signs in. */
  var user = mapOf("sub" to "user-1", "name" to "Jane Doe", "email" to "jane@example.org")
  /** Organizations: id and name, then each workspace's id and name. */
  var organizations = listOf(Triple("org-1", "Acme", listOf("ws-1" to "Main")))
  /** Lifetime of the access tokens it gives, in seconds. */
  var accessTokenLifetime = 3600L
  /** Set by tests: the `state` sent back to the client instead of its own. */
  var callbackState: String? = null
  /** Set by tests: the `iss` of the ID tokens instead of [url]. */
  var idTokenIssuer: String? = null
  /** Tokens revoked at the revocation endpoint, and the parameters of each `switch_audience` grant. */
  val revoked = CopyOnWriteArrayList<String>()
  val audienceSwitches = CopyOnWriteArrayList<Map<String, String>>()
  /** Live refresh tokens (each to its scope) and access tokens. */
  val refreshTokens = ConcurrentHashMap<String, String>()
  val accessTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

  private class Authorization(val redirectUri: String, val challenge: String, val scope: String)
  private val codes = ConcurrentHashMap<String, Authorization>()
  private val key = RSAKeyGenerator(2048).keyID("stand-in").generate()

  private val server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
    routing {
      get("/environment") { call.respondJson(buildJsonObject { put("issuer", url) }) }
      get("/.well-known/oauth-authorization-server") {
        call.respondJson(buildJsonObject {
          put("issuer", url)
          put("authorization_endpoint", "$url/authorize")
          put("token_endpoint", "$url/token")
          put("jwks_uri", "$url/jwks")
          put("revocation_endpoint", "$url/revoke")
          put("id_token_signing_alg_values_supported", buildJsonArray { add(JsonPrimitive("RS256")) })
          put("code_challenge_methods_supported", buildJsonArray { add(JsonPrimitive("S256")) })
          put("list_organizations_endpoint", "$url/organizations")
          put("org_user_info_jwt_endpoint", "$url/orgs-user-info")
        })
      }
      get("/jwks") { call.respondText(JWKSet(key.toPublicJWK()).toString(), ContentType.Application.Json) }
      get("/authorize") {
        val query = call.request.queryParameters
        val redirectUri = query["redirect_uri"]
        // Any redirect_uri is accepted in this stub as long as it is present, whereas an OAuth
        // issuer accepts only URIs registered for the client.
        if (query["client_id"] != CLIENT_ID || query["response_type"] != "code" || query["code_challenge_method"] != "S256" || redirectUri == null) {
          return@get call.respondText("Bad authorization request", status = HttpStatusCode.BadRequest)
        }
        val code = UUID.randomUUID().toString()
        // This stub ignores a `nonce` in the request, so the ID token from `tokens` never carries
        // one, unlike an OpenID Connect issuer, which echoes the request's nonce. Codes here never
        // expire and stay in `codes` until redeemed, while OAuth issuers give authorization codes
        // a short lifetime.
        codes[code] = Authorization(redirectUri, query["code_challenge"].orEmpty(), query["scope"].orEmpty())
        call.respondRedirect(URLBuilder(redirectUri).apply {
          parameters.append("code", code)
          parameters.append("state", callbackState ?: query["state"].orEmpty())
        }.buildString())
      }
      post("/token") {
        val form = call.receiveParameters()
        if (form["client_id"] != CLIENT_ID) return@post call.tokenError(HttpStatusCode.Unauthorized, "invalid_client")
        when (form["grant_type"]) {
          "authorization_code" -> {
            val authorization = form["code"]?.let(codes::remove)
            val verifier = form["code_verifier"]?.let(::CodeVerifier)
            if (authorization == null || verifier == null || authorization.redirectUri != form["redirect_uri"] ||
                CodeChallenge.compute(CodeChallengeMethod.S256, verifier).value != authorization.challenge) {
              return@post call.tokenError(HttpStatusCode.BadRequest, "invalid_grant")
            }
            call.respondJson(tokens(authorization.scope))
          }
          "refresh_token" -> {
            val scope = form["refresh_token"]?.let(refreshTokens::remove) ?: return@post call.tokenError(HttpStatusCode.Unauthorized, "invalid_grant")
            call.respondJson(tokens(scope))
          }
          "switch_audience" -> {
            val orgsUserInfo = form["orgs_user_info"]
            if (form["refresh_token"]?.let(refreshTokens::containsKey) != true || form["audience"] == null ||
                (orgsUserInfo != null && SignedJWT.parse(orgsUserInfo).jwtClaimsSet.subject != user["sub"])) {
              return@post call.tokenError(HttpStatusCode.BadRequest, "invalid_grant")
            }
            audienceSwitches += form.names().associateWith { form[it].orEmpty() }
            call.respondJson(buildJsonObject {
              put("access_token", newAccessToken())
              put("token_type", "Bearer")
              put("expires_in", accessTokenLifetime)
            })
          }
          else -> call.tokenError(HttpStatusCode.BadRequest, "unsupported_grant_type")
        }
      }
      post("/revoke") {
        val token = call.receiveParameters()["token"].orEmpty()
        revoked += token
        refreshTokens.remove(token)
        accessTokens.remove(token)
        call.respondText("")
      }
      get("/orgs-user-info") {
        if (!call.authorized()) return@get call.respondText("", status = HttpStatusCode.Unauthorized)
        call.respondJson(buildJsonObject {
          put("jwt", sign(JWTClaimsSet.Builder().issuer(url).subject(user["sub"]).claim("orgs", organizations.map { it.first })))
          put("expires_in", 3600)
        })
      }
      get("/organizations") {
        if (!call.authorized()) return@get call.respondText("", status = HttpStatusCode.Unauthorized)
        call.respondJson(buildJsonObject {
          put("items", JsonArray(organizations.map { (id, name, workspaces) ->
            buildJsonObject {
              put("id", id)
              put("name", name)
              put("workspaces", JsonArray(workspaces.map { (wsId, wsName) -> buildJsonObject { put("id", wsId); put("name", wsName) } }))
            }
          }))
        })
      }
    }
  }.start()

  val url: String = "http://127.0.0.1:${runBlocking { server.engine.resolvedConnectors().first().port }}"

  private fun newAccessToken() = "at-${UUID.randomUUID()}".also { accessTokens += it }

  /** New access and refresh tokens, and an ID token that binds the access token (`at_hash`). */
  private fun tokens(scope: String): JsonObject {
    val accessToken = newAccessToken()
    val refreshToken = "rt-${UUID.randomUUID()}".also { refreshTokens[it] = scope }
    val now = System.currentTimeMillis()
    val idToken = sign(JWTClaimsSet.Builder().issuer(idTokenIssuer ?: url).audience(CLIENT_ID)
      .issueTime(Date(now)).expirationTime(Date(now + 3_600_000))
      .claim("at_hash", AccessTokenHash.compute(BearerAccessToken(accessToken), JWSAlgorithm.RS256, null).value)
      .apply { user.forEach { (name, value) -> if (name == "sub") subject(value) else claim(name, value) } })
    return buildJsonObject {
      put("access_token", accessToken)
      put("token_type", "Bearer")
      put("expires_in", accessTokenLifetime)
      put("refresh_token", refreshToken)
      put("id_token", idToken)
      put("scope", scope)
    }
  }

  private fun sign(claims: JWTClaimsSet.Builder): String =
    SignedJWT(JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.keyID).build(), claims.build()).apply { sign(RSASSASigner(key)) }.serialize()

  /**
   * Access tokens stay accepted until revoked: `accessTokenLifetime` is only reported as
   * `expires_in` and is not enforced in this stub, unlike an OAuth server, which rejects expired
   * access tokens.
   */
  private fun ApplicationCall.authorized() = request.headers["Authorization"]?.removePrefix("Bearer ") in accessTokens

  private suspend fun ApplicationCall.respondJson(json: JsonObject) = respondText(json.toString(), ContentType.Application.Json)

  private suspend fun ApplicationCall.tokenError(status: HttpStatusCode, error: String) =
    respondText(buildJsonObject { put("error", error) }.toString(), ContentType.Application.Json, status)

  override fun close() = server.stop(0, 1000)

  private companion object {
    const val CLIENT_ID = "jetbrainsd"
  }
}

/** `SignInServiceKt [port]`: serves until stopped. */
fun main(args: Array<String>) {
  val service = SignInService(args.getOrNull(0)?.toInt() ?: 0)
  println("Sign-in service at ${service.url}")
  Thread.currentThread().join()
}
