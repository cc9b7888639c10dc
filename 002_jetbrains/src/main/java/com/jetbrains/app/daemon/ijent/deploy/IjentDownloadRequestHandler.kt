/*
 * Resolves a file request from the remote deploy script to a local file and uploads it over SSH to
 * the requested remote path. A local-snapshot URL selects a prebuilt binary under localPath by the
 * OS and architecture named in the URL. During that upload, progress is reported through the
 * status tracker. Any other URL must equal the distribution link; that archive is fetched to a
 * temporary file, uploaded, then deleted. Failures surface as DeployError subtypes, while
 * cancellation passes through.
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.daemon.ijent.download.IjentDistribution
import com.jetbrains.app.daemon.ijent.download.IjentLocalBinaryEyeballer
import com.jetbrains.app.daemon.ijent.errors.DeployError
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentProcessTracker
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentStatus
import com.jetbrains.app.daemon.ssh.deploy.uploadFile
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.ssh.SshConnection
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.relativeTo
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

private val DOWNLOAD_LOG = Logger.tag("IjentDownloadRequestHandler")

/**
 * Handles IJent download requests: for `local-snapshot://<uname>` URLs it uploads a locally available ijent binary,
 * otherwise it downloads the distribution archive (passing its sha1 to the downloader) and uploads the archive
 * to the remote host.
 */
internal class IjentDownloadRequestHandler(
  private val distribution: IjentDistribution,
  private val localPath: Path?,
  internal val statusTracker: IjentDeploymentProcessTracker,
  private val coroutineScope: CoroutineScope,
  private val sshConnection: SshConnection,
  private val archiveDownloader: IjentArchiveDownloader,
) {
  // The returned path is the local file that was uploaded. For an archive it is deleted in a
  // finally block before the method returns.
  suspend fun handle(url: String, remotePath: String, isWindowsHost: Boolean): Path? {
    return if (url.startsWith("local-snapshot://")) {
      handleLocalSnapshot(url, remotePath, isWindowsHost)
    }
    else handleRemoteArchive(url, remotePath, isWindowsHost)
  }

  private suspend fun handleLocalSnapshot(url: String, remotePath: String, isWindowsHost: Boolean) : Path {
    val uname = url.removePrefix("local-snapshot://")
    // The URL suffix must be one of the mappedOsArch values: "Linux_aarch64" yields (Os.Linux,
    // CpuArch.ARM64), while an unknown value throws InvalidLocalSnapshot.
    val (os, arch) = IjentOsConsts.commonUnamesToPair[uname] ?: throw DeployError.InvalidLocalSnapshot(uname)
    val snapshotRoot = localPath ?: throw DeployError.LocalPathNotSpecified()
    val ijentPath = IjentLocalBinaryEyeballer.tryGetLocalBinary(snapshotRoot, arch, os) ?: throw DeployError.LocalBinaryNotFound(snapshotRoot, arch, os)
    // Progress statuses show the path relative to the snapshot root, not the absolute path.
    val snapshotPath = ijentPath.relativeTo(snapshotRoot).toString()
    statusTracker.updateStatus(IjentDeploymentStatus.DownloadingLocalSnapshot(snapshotPath, 0f))
    val progressFlow = MutableStateFlow(0f)
    // debounce publishes a progress value only after it has stayed unchanged for 100 ms, which
    // limits how often the tracker is updated during fast uploads.
    val statusUpdatingJob = coroutineScope.launch {
      progressFlow.debounce(100.milliseconds).collectLatest {
        statusTracker.updateStatus(IjentDeploymentStatus.DownloadingLocalSnapshot(snapshotPath, it))
      }
    }
    try {
      ijentPath.uploadFile(remotePath, progressFlow, sshConnection, isWindowsHost, DOWNLOAD_LOG)
    }
    catch (t: Throwable) {
      // The collector is stopped on both the failure and success paths. cancelAndJoin waits for it
      // to finish, so no status update can arrive after this method has returned or thrown.
      statusUpdatingJob.cancelAndJoin()
      throw t
    }
    statusUpdatingJob.cancelAndJoin()
    return ijentPath
  }

  private suspend fun handleRemoteArchive(url: String, remotePath: String, isWindowsHost: Boolean, ): Path {
    // Only the configured distribution link is accepted, so the remote script cannot steer the
    // download to an arbitrary URL.
    if (url != distribution.link) {
      DOWNLOAD_LOG.error("Received unexpected IJent download URL: $url")
      throw DeployError.InvalidInlineDownloadSetup("expected url ${distribution.link}, got $url")
    }

    // A checksum is required because the downloader is always given one to verify the archive
    // against.
    val sha1 = distribution.sha1 ?: run {
      DOWNLOAD_LOG.error("Missing sha1 for IJent distribution: $url")
      throw DeployError.InvalidInlineDownloadSetup("sha1 is not provided for $url")
    }

    val progressFlow = MutableStateFlow(0f)

    val archivePath = try {
      archiveDownloader.downloadToTempFile(url, sha1)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: DeployError) {
      throw e
    }
    catch (t: Throwable) {
      DOWNLOAD_LOG.error("Failed to download IJent archive from $url", t)
      throw DeployError.DownloadError()
    }

    try {
      archivePath.uploadFile(remotePath, progressFlow, sshConnection, isWindowsHost, DOWNLOAD_LOG)
      return archivePath
    }
    finally {
      // A failed deletion is only logged at debug level, so it neither replaces the upload's
      // exception nor cancels the successful return.
      try {
        Files.deleteIfExists(archivePath)
      }
      catch (t: Throwable) {
        DOWNLOAD_LOG.debug { "Failed to delete temporary IJent archive $archivePath: ${t.message}" }
      }
    }
  }
}
