/*
 * Exposes an authentication service as HTTP endpoints on a Ktor route. installDaemonAuthNApi
 * registers six routes. Each route decodes a JSON body or query parameter, calls the matching
 * suspend method of the DaemonAuthNApiServer implementation, and encodes the result with that
 * model's serializer. For session, token, globalToken and organizations, a null result becomes a
 * 204 No Content reply, so clients must read an empty reply as absence. The routes hold no state
 * of their own.
 */
package com.jetbrains.app.daemon.endpoints.authn.server

import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNGlobalTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNOrganization
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenResponse
import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.builtins.ListSerializer

interface DaemonAuthNApiServer {
    suspend fun session(): AuthNAccount?
    suspend fun login(force: Boolean): AuthNAccount
    suspend fun token(request: AuthNTokenRequest): AuthNTokenResponse?
    suspend fun globalToken(request: AuthNGlobalTokenRequest): AuthNTokenResponse?
    suspend fun logout()
    suspend fun organizations(): List<AuthNOrganization>?
}

/**
 * Mounts routes for service DaemonAuthNApi onto [route].
 */
fun installDaemonAuthNApi(route: Route, api: DaemonAuthNApiServer) {
    route.post("/accounts/authn/token/global") {
        val request = call.receiveJson(AuthNGlobalTokenRequest.serializer())
        // The elvis fires only when globalToken returns null, because also passes its non-null
        // receiver through, so a successful response is never followed by a second reply.
        api.globalToken(request)?.also { ret ->
            call.respondJson(value = ret, serializer = AuthNTokenResponse.serializer())
        } ?: call.respond(HttpStatusCode.NoContent)
    }
    route.post("/accounts/authn/login") {
        // toBooleanStrictOrNull accepts only exactly "true" or "false", so a missing value, "TRUE"
        // or "1" all fall back to false.
        val force = call.request.queryParameters["force"]?.toBooleanStrictOrNull() ?: false
        api.login(force).also { ret ->
            call.respondJson(value = ret, serializer = AuthNAccount.serializer())
        }
    }
    route.post("/accounts/authn/logout") {
        api.logout()
        // The 200 is sent only after logout returns; if logout throws, this line is skipped.
        call.respond(HttpStatusCode.OK)
    }
    route.get("/accounts/authn/organizations") {
        api.organizations()?.also { ret ->
            call.respondJson(value = ret, serializer = ListSerializer(AuthNOrganization.serializer()))
        } ?: call.respond(HttpStatusCode.NoContent)
    }
    route.get("/accounts/authn/session") {
        api.session()?.also { ret ->
            call.respondJson(value = ret, serializer = AuthNAccount.serializer())
        } ?: call.respond(HttpStatusCode.NoContent)
    }
    route.post("/accounts/authn/token") {
        val request = call.receiveJson(AuthNTokenRequest.serializer())
        api.token(request)?.also { ret ->
            call.respondJson(value = ret, serializer = AuthNTokenResponse.serializer())
        } ?: call.respond(HttpStatusCode.NoContent)
    }
}
