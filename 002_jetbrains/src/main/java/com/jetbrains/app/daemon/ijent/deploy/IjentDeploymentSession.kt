/*
 * Deploys IJent to a remote host through an SshDeploySession built from an IjentDeploymentContext,
 * and turns that session's failures into DeployError values. The constructor wires a download
 * request handler, status and logging callbacks, and TLS stdin data into the session. deploy()
 * runs deployEverything and retries once when a redeploy is requested. It returns the remote
 * process together with the port reported by the deployment. Cancellation is rethrown untouched,
 * known SSH deploy failures are mapped, and anything else is logged and rethrown.
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.daemon.ijent.errors.DeployError
import com.jetbrains.app.daemon.ijent.errors.toDeployError
import com.jetbrains.app.daemon.ssh.deploy.DeploymentTarget
import com.jetbrains.app.daemon.ssh.deploy.ShouldRedeployException
import com.jetbrains.app.daemon.ssh.deploy.SshDeployException
import com.jetbrains.app.daemon.ssh.deploy.SshDeploySession
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.ssh.SshProcess

import java.util.concurrent.CancellationException

private val LOG = Logger.tag("IjentDeploymentSession")

internal class IjentDeploymentSession(
    context: IjentDeploymentContext,
) {
    private val environmentId = context.environmentId
    private val sshConnection = context.sshConnection
    private val distribution = context.distribution
    private val localPath = context.localPath
    private val statusTracker = context.statusTracker
    // The deploy session reaches this handler only through the
    // IjentDeploymentDownloadRequestHandler wrapper, and both use the same coroutine scope and SSH
    // connection.
    private val downloadRequestHandler = IjentDownloadRequestHandler(
        ijentDistribution = distribution,
        localPath = localPath,
        statusTracker = statusTracker,
        scope = context.coroutineScope,
        sshConnection = sshConnection,
        downloader = IjentArchiveDownloader.Default,
    )
    private val deploySession = SshDeploySession(
        startCommands = null,
        deploymentTarget = DeploymentTarget.Auto,
        sshConnection = sshConnection,
        coroutineScope = context.coroutineScope,
        envVariables = context.envVariables,
        environmentId = environmentId,
        logger = LOG,
        deployScripts = DeployScripts,
        outputCallbacks = IjentDeploymentOutputCallbacks(statusTracker, LOG),
        downloadRequestHandler = IjentDeploymentDownloadRequestHandler(downloadRequestHandler, LOG),
        loggingCallbacks = IjentDeploymentLoggingCallbacks,
        stdinDataProvider = IjentDeploymentTlsDataProvider(context.tlsServerData),
    )

    // The retry in the ShouldRedeployException branch is not covered by the sibling catch clauses,
    // so any exception from the second attempt propagates unmapped.
    suspend fun deploy(): Pair<SshProcess, Int> {
        val deployResult = try {
            deploySession.deployEverything()
        } catch (e: ShouldRedeployException) {
            info(LOG, "Redeploying due to: ${e.message}")
            deploySession.deployEverything()
        } catch (e: CancellationException) {
            throw e
        } catch (e: SshDeployException.UploadError) {
            throw (e.cause as? DeployError ?: DeployError.UploadError(e.cause))
        } catch (e: SshDeployException.PowershellCoreNotSupported) {
            throw DeployError.PowershellCoreNotSupported()
        } catch (e: SshDeployException.ProcessFailed) {
            // Errors parsed from the SSH error output take priority, and the exit code is
            // consulted only when toDeployError returns null.
            throw toDeployError(e.sshErrors) ?: errorFromExitCode(e.exitCode)
        } catch (e: Exception) {
            error(LOG, "Failed to deploy IJent: ${e.message}", e)
            throw e
        }
        // checkNotNull throws IllegalStateException when the deployment finished without reporting
        // port information.
        return deployResult.first to checkNotNull(deployResult.second).remotePort
    }

    // Maps exit codes of the deploy scripts to deployment errors
    private fun errorFromExitCode(exitCode: Int?): DeployError = when (exitCode) {
        // Exit codes 83 and 90 both map to DownloadError.
        83 -> {
            DeployError.DownloadError()
        }

        84 -> {
            DeployError.LaunchError("ijent")
        }

        85 -> {
            DeployError.SelfCheckError()
        }

        87 -> {
            DeployError.UnsupportedOSError()
        }

        88 -> {
            DeployError.UntarError()
        }

        89 -> {
            DeployError.TarMissing()
        }

        90 -> {
            DeployError.DownloadError()
        }

        82 -> {
            DeployError.NoDiskSpace()
        }

        else -> {
            // A process that reported no exit code ends up here as "Exit Code: null"; an unlisted
            // code such as 1 gives "Exit Code: 1".
            DeployError.SshDeployFailed("Exit Code: $exitCode")
        }
    }
}
