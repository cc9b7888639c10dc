package com.jetbrains.app.daemon.endpoints.authn.server

import com.jetbrains.app.daemon.auth.authn.AuthNUserInfo
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import kotlinx.serialization.json.Json

/** For the sign-in service's answers, which may carry more than is read. */
internal val jsonIgnoreUnknownKeys = Json { ignoreUnknownKeys = true }

internal fun AuthNUserInfo.toAccount(): AuthNAccount = AuthNAccount(userId, name, email, jbaLogin, picture, linkedEmails)
