package com.jetbrains.app.daemon.endpoints.authn.server

import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNGlobalTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNOrganization
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenResponse

interface DaemonAuthNApiServer {
    /**
     * May return null instead of an account; callers must check before use.
     */
    suspend fun session(): AuthNAccount?
    suspend fun login(force: Boolean): AuthNAccount
    suspend fun token(request: AuthNTokenRequest): AuthNTokenResponse?
    suspend fun globalToken(request: AuthNGlobalTokenRequest): AuthNTokenResponse?
    suspend fun logout()
    /**
     * Null and an empty list are distinct results here, so callers must handle both.
     */
    suspend fun organizations(): List<AuthNOrganization>?
}
