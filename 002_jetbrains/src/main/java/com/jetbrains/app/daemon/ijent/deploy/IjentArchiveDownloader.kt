/*
 * Downloads an IJent archive over HTTP, checks its SHA-1 against the expected hex digest, and only
 * then writes the bytes to a new temporary .tar.gz file whose path is returned. A non-success
 * status or a digest mismatch is logged and thrown as a DeployError, and no file is created in
 * either case.
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.daemon.ijent.download.IjentHttpClientProvider
import com.jetbrains.app.daemon.ijent.errors.DeployError
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.isSuccess
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal interface IjentArchiveDownloader {
  suspend fun downloadToTempFile(url: String, expectedSha1: String): Path

  object Default : IjentArchiveDownloader {
    override suspend fun downloadToTempFile(url: String, expectedSha1: String): Path {
      // The client is closed by use when the block ends, whether it returns the path or throws.
      return IjentHttpClientProvider.httpClient().use { client ->
        val response = client.get(url)
        if (!response.status.isSuccess()) {
          logger.error("Failed to download IJent archive from $url: ${response.status}")
          throw DeployError.UnsuccessfulInlineDownloadStatus(response.status.value)
        }

        val bytes = response.bodyAsBytes()
        // The computed digest is lowercase hex, so lowercasing the expected value lets an
        // uppercase checksum still match.
        val normalizedExpectedSha1 = expectedSha1.lowercase()
        val actualSha1 = bytes.sha1()
        if (actualSha1 != normalizedExpectedSha1) {
          logger.error("Checksum mismatch for downloaded IJent archive from $url")
          throw DeployError.ShaVerificationFailed(
            normalizedExpectedSha1,
            actualSha1,
          )
        }

        // Creating and writing the file block, so they run on the IO dispatcher; nothing here
        // deletes the file later.
        withContext(Dispatchers.IO) {
          Files.createTempFile("ijent-", ".tar.gz").also { tempFile ->
            Files.write(tempFile, bytes)
          }
        }.also { tempFile ->
          logger.info("Downloaded IJent archive from $url to $tempFile")
        }
      }
    }

    private fun ByteArray.sha1(): String {
      val digest = MessageDigest.getInstance("SHA-1").digest(this)
      // Each byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives 40 characters; byte
      // 0x0A becomes "0a".
      return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
  }
}

private val logger = Logger.tag("IjentArchiveDownloader")
