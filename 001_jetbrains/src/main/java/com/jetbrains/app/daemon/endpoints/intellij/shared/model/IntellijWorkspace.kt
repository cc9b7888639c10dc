/*
 * Holds a workspace record that kotlinx.serialization reads and writes under fixed key names, with
 * hand-written toString, equals and hashCode over all nine properties. A mutable Builder gathers
 * the values, and the top-level factory runs a caller's lambda on a new Builder, then calls build.
 * The lambda must set every non-null property first, or build fails.
 */
package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.properties.Delegates

@Serializable
class IntellijWorkspace(
  @SerialName("id")
  val id: String,
  @SerialName("title")
  val title: String,
  @SerialName("location")
  val location: String,
  @SerialName("path")
  val path: String,
  @SerialName("environmentName")
  val environmentName: String,
  @SerialName("providerName")
  val providerName: String,
  @SerialName("productCodes")
  val productCodes: List<String>,
  @SerialName("branch")
  val branch: String? = null,
  @SerialName("lastModified")
  val lastModified: Long? = null,
) {
  /**
   * A null branch or lastModified is printed as "null".
   */
  override fun toString(): String = buildString {
    append("IntellijWorkspace(")
    append("id=$id, ")
    append("title=$title, ")
    append("location=$location, ")
    append("path=$path, ")
    append("environmentName=$environmentName, ")
    append("providerName=$providerName, ")
    append("productCodes=$productCodes, ")
    append("branch=$branch, ")
    append("lastModified=$lastModified")
    append(")")
  }

  /**
   * productCodes is compared as a List, so two lists are equal when they hold the same elements in
   * the same order.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IntellijWorkspace) return false
    if (id != other.id) return false
    if (title != other.title) return false
    if (location != other.location) return false
    if (path != other.path) return false
    if (environmentName != other.environmentName) return false
    if (providerName != other.providerName) return false
    if (productCodes != other.productCodes) return false
    if (branch != other.branch) return false
    if (lastModified != other.lastModified) return false
    return true
  }

  /**
   * Hashes the same properties that equals compares, using the 31 multiplier, and a null counts as
   * 0, so equal objects always get equal hash codes.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + title.hashCode()
    result = 31 * result + location.hashCode()
    result = 31 * result + path.hashCode()
    result = 31 * result + environmentName.hashCode()
    result = 31 * result + providerName.hashCode()
    result = 31 * result + productCodes.hashCode()
    result = 31 * result + (branch?.hashCode() ?: 0)
    result = 31 * result + (lastModified?.hashCode() ?: 0)
    return result
  }

  class Builder {
    /**
     * Reading a lateinit property before it is set throws UninitializedPropertyAccessException,
     * which build would do.
     */
    lateinit var id: String
    lateinit var title: String
    lateinit var location: String
    lateinit var path: String
    lateinit var environmentName: String
    lateinit var providerName: String
    /**
     * A lateinit var cannot hold this List, so Delegates.notNull is used, and it throws
     * IllegalStateException if read while unset.
     */
    var productCodes: List<String> by Delegates.notNull()
    var branch: String? = null
    var lastModified: Long? = null

    internal fun build(): IntellijWorkspace = IntellijWorkspace(id, title, location, path, environmentName, providerName, productCodes, branch, lastModified)
  }
}

/**
 * Sharing the class name lets a call look like a constructor with a trailing lambda.
 */
fun IntellijWorkspace(block: IntellijWorkspace.Builder.() -> Unit): IntellijWorkspace =
  IntellijWorkspace.Builder().apply(block).build()
