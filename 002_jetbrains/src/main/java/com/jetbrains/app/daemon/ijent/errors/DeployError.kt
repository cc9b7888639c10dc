/*
 * Defines a sealed set of throwable failures for deploying IJent, each pairing a readable message
 * with a category from IjentDeployErrorType through the abstract type property. Messages are built
 * either once at construction from constructor arguments or on each read by getters that append an
 * optional cause via toDiagnosticSuffix. DownloadError is the only open subclass, and its three
 * subclasses inherit its DOWNLOAD_ERROR type while changing only the text. SSH failures take their
 * type and message from toIjentDeployErrorType and toIjentDeployErrorMessage, with one class for a
 * single error and another for several.
 */
package com.jetbrains.app.daemon.ijent.errors

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.app.ssh.SshError
import java.nio.file.Path
import kotlin.time.Duration

@Suppress("unused")
sealed class DeployError : Throwable() {
  /**
   * The default message applies only when DownloadError is built directly; each subclass passes
   * its own text, and all of them share the DOWNLOAD_ERROR type.
   */
  open class DownloadError(
    override val message: String = "Failed to download IJent on the remote host",
  ) : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.DOWNLOAD_ERROR
  }

  class InvalidInlineDownloadSetup(details: String) :
    DownloadError("Invalid inline IJent download setup: $details")

  /**
   * statusCode stays readable as a property as well as being embedded in the message text.
   */
  class UnsuccessfulInlineDownloadStatus(val statusCode: Int) :
    DownloadError("Failed to download IJent archive inline: HTTP status $statusCode")

  class ShaVerificationFailed(expectedSha1: String, actualSha1: String) :
    DownloadError("Failed to verify downloaded IJent archive SHA1 (expected $expectedSha1, got $actualSha1)")

  /**
   * The message getter runs on each read: a null cause gives "Can't upload IJent", and an
   * IOException with message "broken pipe" gives "Can't upload IJent (IOException: broken pipe)".
   */
  class UploadError(override val cause: Throwable? = null) : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.UPLOAD_ERROR

    override val message: String
      get() = "Can't upload IJent${cause.toDiagnosticSuffix()}"
  }

  class NoDiskSpace : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.NO_DISK_SPACE

    override val message: String
      get() = "Not enough free disk space to download IJent"
  }

  /**
   * With target "ijent" and no cause, the message is "Can't launch ijent"; a cause adds the same
   * parenthesized suffix as UploadError.
   */
  class LaunchError(target: String, override val cause: Throwable? = null) : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.LAUNCH_ERROR

    override val message: String
      get() = "Can't launch $target${cause.toDiagnosticSuffix()}"
  }

  class SelfCheckError : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.SELF_CHECK_ERROR

    override val message: String
      get() = "IJent failed self-check after downloading"
  }

  class UnsupportedOSError : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.UNSUPPORTED_OS_ERROR

    override val message: String
      get() = "Unsupported OS"
  }

  class TarMissing : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.TAR_MISSING

    override val message: String
      get() = "'tar' command is missing"
  }

  class UntarError : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.UNTAR_ERROR

    override val message: String
      get() = "Failed to extract distribution archive"
  }

  /**
   * inWholeSeconds truncates, so a 90.7 second timeout is reported as "90 seconds".
   */
  class DeployTimeout(timeout: Duration) : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.DEPLOY_TIMEOUT

    override val message: String = "Deploy process didn't finish in ${timeout.inWholeSeconds} seconds"
  }

  class PowershellCoreNotSupported : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.POWERSHELL_CORE_NOT_SUPPORTED

    override val message: String = "Unsupported login shell"
  }

  class InvalidLocalSnapshot(uname: String) : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.INVALID_LOCAL_SNAPSHOT

    override val message: String = "Invalid local snapshot for $uname"
  }

  class LocalPathNotSpecified : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.LOCAL_PATH_NOT_SPECIFIED

    override val message: String = "Requested local snapshot, but the root for build artifacts is not specified"
  }

  class LocalBinaryNotFound(localPath: Path, arch: CpuArch, os: Os) : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.LOCAL_BINARY_NOT_FOUND

    override val message: String = "Local binary not found for architecture '$arch' and OS '$os' at path '$localPath'"
  }

  /**
   * A null reason switches to the unknown-error wording instead of embedding the text "null".
   */
  class SshDeployFailed(reason: String? = null) : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.SSH_GENERIC_ERROR

    override val message: String = reason?.let { "Failed to deploy IJent to remote machine: $it" }
                                     ?: "Failed to deploy IJent to remote machine due to unknown error"
  }

  /**
   * Type and message are both derived from the SshError once at construction, and the original
   * error stays available to callers as error.
   */
  class SshValidationError(val error: SshError) : DeployError() {
    override val type: IjentDeployErrorType = toIjentDeployErrorType(error)

    override val message: String = toIjentDeployErrorMessage(error)
  }

  class CompositeSshValidationError(val errors: List<SshError>) : DeployError() {
    init {
      // require throws IllegalArgumentException at construction, so an empty or single-element
      // list is rejected.
      require(errors.size > 1) { "At least two SSH errors are required for a composite error" }
    }

    override val type: IjentDeployErrorType = IjentDeployErrorType.MULTIPLE_SSH_ERRORS

    /**
     * Per-error messages are joined in list order, so two errors with messages A and B give "A;
     * B".
     */
    override val message: String = errors.joinToString(separator = "; ") { error ->
      toIjentDeployErrorMessage(error)
    }
  }

  class Unexpected(override val cause: Throwable) : DeployError() {
    override val type: IjentDeployErrorType
      get() = IjentDeployErrorType.UNEXPECTED_ERROR

    /**
     * When the cause has a message, even an empty one, it is appended as-is; only a null message
     * falls back to the simple class name, then the qualified name, then "unknown".
     */
    override val message: String = cause.message?.let { "Unexpected IJent deployment error: $it" }
                                     ?: "Unexpected IJent deployment error: ${cause::class.simpleName ?: cause::class.qualifiedName ?: "unknown"}"
  }

  /**
   * Every subclass supplies this, either through a getter or as a value stored at construction.
   */
  abstract val type: IjentDeployErrorType
}
