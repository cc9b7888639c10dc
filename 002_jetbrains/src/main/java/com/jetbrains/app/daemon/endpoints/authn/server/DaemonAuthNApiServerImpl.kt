/*
 * Serves the daemon's authentication API by delegating to the authn helpers and the user handler,
 * then converting their results into the shared AuthN model types. Session and login map the user
 * into an AuthNAccount, and logout passes the HTTP client provider on. Organizations runs inside a
 * logged-in user's context: it opens a client, resolves the issuer, reads the OAuth server
 * metadata for the organizations endpoint and calls it with the user's access token. Both token
 * methods turn the returned token into its value plus a lifetime in seconds.
 */
package com.jetbrains.app.daemon.endpoints.authn.server

import com.jetbrains.app.daemon.auth.authn.AuthNUser
import com.jetbrains.app.daemon.auth.authn.AuthNUserHandler
import com.jetbrains.app.daemon.auth.authn.currentUserInfo
import com.jetbrains.app.daemon.auth.authn.logout
import com.jetbrains.app.daemon.auth.authn.requestGlobalUserToken
import com.jetbrains.app.daemon.auth.authn.requestOrgUserToken
import com.jetbrains.app.daemon.auth.authn.impl.listOrganizationsEndpoint
import com.jetbrains.app.daemon.auth.oauth.expiresIn
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNGlobalTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNOrganization
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenResponse
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNWorkspace
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.oauth.oAuthAuthorizationServerMetadata
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

internal class DaemonAuthNApiServerImpl(
    private val httpClient: HttpClientProvider,
    private val authNUserHandler: AuthNUserHandler,
) : DaemonAuthNApiServer {
    override suspend fun session(): AuthNAccount? {
        // A null user info gives a null session instead of an account.
        return currentUserInfo()?.toAccount()

    }

    override suspend fun logout() {
        return logout(httpClient)
    }

    override suspend fun login(force: Boolean): AuthNAccount {
        return authNUserHandler.login(force).toAccount()
    }

    override suspend fun organizations(): List<AuthNOrganization>? {
        return AuthNUser.withLoggedInUser { user, tokens ->
            val response = httpClient().use { client ->
                val issuer = user.jcpConfig.resolveEnvironment(client).issuer
                // The issuer comes from the user's environment, resolved through this same client,
                // and its metadata supplies the organizations endpoint URL.
                val metadata = client.oAuthAuthorizationServerMetadata(issuer)
                client.get(metadata.listOrganizationsEndpoint) {
                    bearerAuth(tokens.accessToken.value)
                }.let { jsonIgnoreUnknownKeys.decodeFromString(OrgListResponse.serializer(), it.bodyAsText()) }
            }

            // Each listed organization becomes an AuthNOrganization carrying its id, name and
            // workspaces.
            response.items.map { org ->
                AuthNOrganization {
                    id = org.id
                    name = org.name
                    // A null workspace list becomes an empty list, so callers always get a list.
                    workspaces = org.workspaces?.map { workspace ->
                        AuthNWorkspace {
                            id = workspace.id
                            name = workspace.name
                        }
                    } ?: emptyList()
                }
            }
        }
    }

    /**
     * A null scope is sent as an empty list, and a null token yields a null response.
     */
    override suspend fun token(request: AuthNTokenRequest): AuthNTokenResponse? {
        return requestOrgUserToken(
            request.organizationId,
            request.workspaceId,
            request.audience,
            request.scope ?: emptyList()
        )?.let {
            AuthNTokenResponse {
                accessToken = it.value
                // inWholeSeconds truncates, so a remaining lifetime of 59.9 seconds is reported as
                // 59.
                expiresIn = it.expiresAt.expiresIn().inWholeSeconds
            }
        }
    }

    /**
     * Same shape as token, but with no organization or workspace.
     */
    override suspend fun globalToken(request: AuthNGlobalTokenRequest): AuthNTokenResponse? {
        return requestGlobalUserToken(
            request.audience,
            request.scope ?: emptyList()
        )?.let {
            AuthNTokenResponse {
                accessToken = it.value
                expiresIn = it.expiresAt.expiresIn().inWholeSeconds
            }
        }
    }
}
