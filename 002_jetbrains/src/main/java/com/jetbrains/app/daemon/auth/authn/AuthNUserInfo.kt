/*
 * Wraps an identity JSON object and exposes its claims as read-only properties, which are read
 * from the JSON on each access. userId, name and email use required string lookups, while
 * jbaLogin, picture and linked emails use nullable accessors. toString returns the raw JSON text.
 */
package com.jetbrains.app.daemon.auth.authn

import com.jetbrains.libraries.ex.serialization.json.listOrNull
import com.jetbrains.libraries.ex.serialization.json.string
import com.jetbrains.libraries.ex.serialization.json.stringOrNull
import com.jetbrains.libraries.ex.serialization.json.stringValue
import kotlinx.serialization.json.JsonObject

class AuthNUserInfo(private val json: JsonObject) {
  override fun toString(): String = json.toString()

  val userId: String get() = json.string("sub")
  val name: String get() = json.string("name")
  val email: String get() = json.string("email")
  val jbaLogin: String? get() = json.stringOrNull("jba_login")
  val picture: String? get() = json.stringOrNull("picture")
  val linkedEmails: List<String>? get() = json.listOrNull("linked_emails") { it.stringValue() }
}
