/*
 * A runtime exception whose message gets the HTTP status code and the body, or "<no body>",
 * appended only when a status code is given.
 */
package com.jetbrains.app.oauth

class OAuthException(message: String, cause: Throwable? = null, val httpResponseCode: Int? = null, val httpResponseBody: String? = null)
    : RuntimeException(
  buildString {
    append(message)
    if (httpResponseCode != null) {
      append(" ").append(httpResponseCode)
      append(" ").append(httpResponseBody ?: "<no body>")
    }
  },
  cause
)
