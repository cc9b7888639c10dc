/*
 * Wraps a JSON object and reads its org ID and workspace IDs, parsing them again on every property
 * access.
 */
package com.jetbrains.app.daemon.auth.authn

import com.jetbrains.libraries.ex.serialization.json.sequence
import com.jetbrains.libraries.ex.serialization.json.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class OrgMembership(val json: JsonObject) {
  val orgId: String get() = json.string("orgId")
  /**
   * Each entry of the "workspaces" array is read as an object, and its "id" string is taken.
   */
  val workspaceIds: Sequence<String> get() = json.sequence("workspaces") { it.jsonObject.string("id") }
}
