/*
 * Resolves an ijent version into a distribution by pairing the .tar.gz archive URL under a fixed
 * packages base with the checksum read from the matching .sha1 file. getDistribution builds the
 * archive link first and then fetches the checksum over a client that is closed after each lookup.
 * A failed status or malformed checksum yields null, which is passed into IjentDistribution as is.
 */
package com.jetbrains.app.daemon.ijent.download

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

object PackagesIjentResourceProvider : IjentResourceProvider {
  private val log = Logger.tag("IjentResourceProvider")
  override suspend fun getDistribution(version: String): IjentDistribution {
    val link = getArchiveLinkForVersion(version)
    // A non-success status or malformed body gives null here instead of an exception.
    val sha1 = getArchiveSha1(version, link)
    return IjentDistribution(link, sha1)
  }

  private fun getDownloadUrlBaseForVersion(version: String): String {
    return "${IJENT_PACKAGES_URL.trimTrailingSlash()}/$version"
  }

  private fun getArchiveLinkForVersion(version: String): String =
    "${getDownloadUrlBaseForVersion(version).trimTrailingSlash()}/ijent-${version}.tar.gz"

  private fun getSha1LinkForVersion(version: String): String =
    "${getDownloadUrlBaseForVersion(version).trimTrailingSlash()}/ijent-${version}.tar.gz.sha1"

  /**
   * link only appears in the debug message; the request goes to the .sha1 URL. The client is
   * closed once the lookup returns or throws.
   */
  private suspend fun getArchiveSha1(version: String, link: String): String? = IjentHttpClientProvider.httpClient().use { httpClient ->
    debug(log) { "Getting sha1 for $link" }
    val response =
      httpClient.get(getSha1LinkForVersion(version))

    if (!response.status.isSuccess()) {
      error(log,
        "Failed to get sha1 for version $version: ${response.status}"
      )
      return null
    }

    val sha1Value = response.bodyAsText()
    // The body is checked untrimmed, so any surrounding whitespace reaches isSha1.
    if (!sha1Value.isSha1()) {
      error(log,
        "Invalid sha1 format for version $version: $sha1Value"
      )
      return null
    }
    sha1Value
  }

  private const val IJENT_PACKAGES_URL = "https://repo.example/maven/p/ij/intellij-dependencies/com/intellij/platform/ijent/ijent"
}
