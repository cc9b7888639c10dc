package com.jetbrains.app.daemon.endpoints.authn.server

import com.jetbrains.app.daemon.auth.authn.AuthNUserInfo
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import com.jetbrains.libraries.ex.serialization.json.extractor

/** For the sign-in service's answers, which may carry more than is read. */
internal val jsonIgnoreUnknownKeys = extractor

internal fun AuthNUserInfo.toAccount(): AuthNAccount = AuthNAccount(userId, name, email, jbaLogin, picture, linkedEmails)
