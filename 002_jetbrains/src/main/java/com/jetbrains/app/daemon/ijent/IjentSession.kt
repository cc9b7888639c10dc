/*
 * Runs one IJent deployment over an SSH connection as a small state machine driven by
 * connectionState. The states go from the first deploy, to waiting for the process to exit, then
 * to either a reconnect loop or Finished. start launches the session job. stop sets a flag,
 * cancels the scope, records a terminal status and closes the process. activeProcess is shared
 * between the session coroutine and stop, and is only read or written under processMutex.
 * sessionJob is lateinit, so start must run before awaitFinished or stop.
 */
package com.jetbrains.app.daemon.ijent

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.daemon.ijent.deploy.IjentDeployer
import com.jetbrains.app.daemon.ijent.deploy.IjentDeploymentContext
import com.jetbrains.app.daemon.ijent.deploy.IjentOsConsts
import com.jetbrains.app.daemon.ijent.download.IjentDistribution
import com.jetbrains.app.daemon.ijent.download.IjentResourceProvider
import com.jetbrains.app.daemon.ijent.errors.DeployError
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentProcessTracker
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentStatus
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val LOG = Logger.tag("IjentSession")

class IjentSession(
    parentScope: CoroutineScope,
    private val sessionId: String,
    private val connection: SshConnection,
    private val version: String,
    private val settings: IjentDeploymentSettings,
    private val processTracker: IjentDeploymentProcessTracker,
    private val deployer: IjentDeployer,
    private val resourceProvider: IjentResourceProvider,
    private val reconnectDelay: (attempt: Int) -> Duration,
    private val beforeProcessAccepted: suspend () -> Unit = {},
) {
    // The SupervisorJob is a child of the parent's Job, so cancelling the parent cancels this
    // scope, but cancelling this scope leaves the parent running.
    private val sessionScope = CoroutineScope(
        parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job])
    )
    // Each new value cancels the handler for the previous value and starts a new one through
    // collectLatest in runSession.
    private val connectionState = MutableStateFlow<IjentSessionConnectionState>(
        IjentSessionConnectionState.DisconnectedInitial
    )
    // Closing a process always happens after this lock is released, so a slow close never blocks
    // the other holders.
    private val processMutex = Mutex()

    private lateinit var sessionJob: Job

    // Written by stop from outside the session coroutine, and read both inside and outside the
    // lock.
    @Volatile
    private var clientStopRequested = false
    // Cached after the first successful fetch, so reconnect attempts reuse the same distribution.
    private var distribution: IjentDistribution? = null

    private var activeProcess: SshProcess? = null

    fun start() {
        // On both normal and exceptional exit, any leftover process is closed gracefully and the
        // scope is cancelled so coroutines launched in it end too. The exception is rethrown so
        // the job fails.
        sessionJob = sessionScope.launch(CoroutineName("Ijent-deploy-$sessionId")) {
            try {
                runSession()
            } catch (exception: Throwable) {
                closeActiveProcessIfPresent(forcefully = false)
                sessionScope.cancel()
                throw exception
            }
            closeActiveProcessIfPresent(forcefully = false)
            sessionScope.cancel()
        }
    }

    suspend fun awaitFinished() {
        sessionJob.join()
    }

    // The flag is set before taking the lock, so an acceptDeployment that runs later rejects its
    // process. A terminal status that is already set, such as a deploy failure, is kept. The
    // process is detached under the lock and closed outside it, then stop waits for the job.
    suspend fun stop() {
        clientStopRequested = true
        sessionScope.cancel()
        val processToClose = processMutex.withLock {
            if (!processTracker.currentStatus.isTerminal) {
                processTracker.updateStatus(
                    IjentDeploymentStatus.ReconnectStopped(
                        IjentDeploymentStatus.ReconnectStopped.Reason.CLIENT_STOP
                    )
                )
            }
            activeProcess.also { activeProcess = null }
        }
        processToClose?.close(forcefully = false)
        awaitFinished()
    }

    // takeWhile ends the collection, and so runSession, as soon as the state becomes Finished.
    private suspend fun runSession() {
        connectionState
            .takeWhile { it != IjentSessionConnectionState.Finished }
            .collectLatest { state ->
                when (state) {
                    IjentSessionConnectionState.DisconnectedInitial -> doDeploy()
                    IjentSessionConnectionState.Connected -> awaitClosedProcess()
                    is IjentSessionConnectionState.DisconnectedAfterExit -> doReconnect(state.exitCode)
                    // Finished never reaches this branch because takeWhile filters it out first.
                    IjentSessionConnectionState.Finished -> error("unreachable")
                }
            }
    }

    /**
     * Retries the deployment, waiting [reconnectDelay] between failed attempts,
     * until one succeeds, and then accepts it.
     */
    private suspend fun reconnect() {
        // The first try has no delay. Before the second try the code waits reconnectDelay(1),
        // before the third reconnectDelay(2), and so on. The loop ends only on success or
        // cancellation.
        var attempt = 0
        var deployment = deployOnce(reportFailure = false, currentAttempt = attempt)
        while (deployment == null) {
            attempt++
            delay(reconnectDelay(attempt))
            deployment = deployOnce(reportFailure = false, currentAttempt = attempt)
        }
        acceptDeployment(deployment)
    }

    // The first deploy is tried once and reports its failure, and a failure finishes the session
    // even when autoReconnect is on.
    private suspend fun doDeploy() {
        val deployment = deployOnce(reportFailure = true, currentAttempt = 0)
        if (deployment == null) {
            connectionState.value = IjentSessionConnectionState.Finished
            return
        }
        acceptDeployment(deployment)
    }

    // ensureActive keeps a cancelled handler, for example after stop, from publishing
    // DisconnectedAfterExit. The process reference is cleared on both the normal and the failing
    // path.
    private suspend fun awaitClosedProcess() {
        val process = currentActiveProcess()
        try {
            val code = process.awaitFinished()
            currentCoroutineContext().ensureActive()
            connectionState.value = IjentSessionConnectionState.DisconnectedAfterExit(code)
        } catch (exception: Throwable) {
            clearActiveProcess(process)
            throw exception
        }
        clearActiveProcess(process)
    }

    private suspend fun doReconnect(exitedWithCode: Int) {
        currentCoroutineContext().ensureActive()
        // With autoReconnect the loop retries until it succeeds. Without it, the exit code becomes
        // an IjentStopped status and the session finishes.
        if (settings.autoReconnect) {
            reconnect()
        } else {
            processTracker.updateStatus(IjentDeploymentStatus.IjentStopped(exitedWithCode))
            connectionState.value = IjentSessionConnectionState.Finished
        }
    }

    // Returns null on any failure except cancellation, after reporting it through onDeployFailure.
    // Errors that are not a DeployError are wrapped as DeployError.Unexpected.
    private suspend fun deployOnce(
        reportFailure: Boolean,
        currentAttempt: Int,
    ): DeploymentAttempt? {
        val deployment = try {
            val distribution = getDistribution()
            val variablesToSet = prepareEnvironmentVariables(distribution)
            val context = IjentDeploymentContext(
                sessionId = sessionId,
                asyncScope = sessionScope,
                connection = connection,
                variablesToSet = variablesToSet,
                distribution = distribution,
                localBinary = settings.localSnapshotPath,
                processTracker = processTracker,
                tlsServerData = settings.tlsServerData,
            )
            // The pair holds the started process and the port that IJent listens on, as logged
            // below.
            val (ijent, portIjentIsListeningOn) = deployer.deploy(context)
            // A missing proxy port closes the process and throws an IllegalStateException. The
            // catch-all below turns it into DeployError.Unexpected and a null result.
            val redirectPort = ijent.dynamicForwardingPort
                ?: run {
                    // A started process that cannot be used is closed, not left running untracked.
                    ijent.close(forcefully = true)
                    error("IJent deployment did not allocate a dynamic proxy port for session $sessionId")
                }
            info(LOG, "Ijent deployment started with ID: $sessionId on port $portIjentIsListeningOn")
            DeploymentAttempt(ijent, portIjentIsListeningOn, redirectPort)
        } catch (error: CancellationException) {
            throw error
        } catch (error: DeployError) {
            onDeployFailure(reportFailure, currentAttempt, error)
            return null
        } catch (exception: Throwable) {
            onDeployFailure(
                reportFailure,
                currentAttempt,
                DeployError.Unexpected(exception),
            )
            return null
        }
        return deployment
    }

    // The hook runs before the lock is taken. The checks under the lock keep a process that
    // finished deploying during stop from being stored after stop emptied activeProcess. The
    // status update and the switch to Connected happen under the same lock. A rejected process is
    // closed gracefully on client stop and forcefully on any other cancellation or error.
    private suspend fun acceptDeployment(deployment: DeploymentAttempt) {
        try {
            beforeProcessAccepted()
            processMutex.withLock {
                currentCoroutineContext().ensureActive()
                if (clientStopRequested) {
                    throw CancellationException("IJent session $sessionId was stopped by the client")
                }
                // The check fails with an IllegalStateException if a process is already stored.
                check(activeProcess == null) {
                    "IJent session $sessionId attempted to accept a new process while another process is still active"
                }
                activeProcess = deployment.process
                processTracker.updateStatus(
                    IjentDeploymentStatus.SuccessfullyDeployedIjent(
                        deployment.remotePort,
                        deployment.localProxyPort,
                    )
                )
                connectionState.value = IjentSessionConnectionState.Connected
            }
        } catch (error: CancellationException) {
            // clearActiveProcess also covers a failure after the assignment inside the lock, such
            // as updateStatus throwing.
            closeRejectedProcess(deployment.process, forcefully = !clientStopRequested)
            throw error
        } catch (exception: Throwable) {
            closeRejectedProcess(deployment.process, forcefully = true)
            throw exception
        }
    }

    private suspend fun getDistribution(): IjentDistribution {
        distribution?.let { return it }
        return resourceProvider.getDistribution(version).also {
            distribution = it
        }
    }

    // Map plus keeps the right-hand value on a key clash, so additionalEnv overrides the settings
    // values, which override the exec names.
    private fun prepareEnvironmentVariables(distribution: IjentDistribution): Map<String, String> {
        val settingsEnvs = settings.asEnv()

        val execEnvs = IjentOsConsts.mappedOsArch.map { (osArch, envSuffix) ->
            "cli_exec_$envSuffix" to IjentOsConsts.osArchExecNamingMap[osArch]!!
        }.toMap()

        // Without a local snapshot, a missing sha1 throws a DeployError, which deployOnce reports
        // as is. With a local snapshot, the literal "unsupported" is sent instead.
        val sha1 = distribution.sha1 ?: run {
            if (settings.localSnapshotPath == null) {
                error(LOG, "Could not get sha1 for version $version")
                throw DeployError.InvalidInlineDownloadSetup("sha1 is not provided for ${distribution.link}")
            } else {
                warn(LOG, "Could not get sha1 for version $version")
                "unsupported"
            }
        }

        val additionalEnv = buildMap {
            put(MIN_FREE_SPACE_ENV, "50")
            put(CLI_URL_ENV, distribution.link)
            put(CLI_SHA1_ENV, sha1)
            put(CLI_VERSION_ENV, version)
        }

        return execEnvs + settingsEnvs + additionalEnv
    }

    // If no process is stored, the code throws a CancellationException when the client stopped,
    // throws from ensureActive when the coroutine was cancelled, and otherwise fails with an
    // IllegalStateException.
    private suspend fun currentActiveProcess(): SshProcess {
        processMutex.withLock { activeProcess }?.let { return it }
        if (clientStopRequested) {
            throw CancellationException("IJent session $sessionId was stopped by the client")
        }
        currentCoroutineContext().ensureActive()
        error("IJent session $sessionId is connected without an active process")
    }

    // The identity comparison leaves alone a different process that may have been stored since.
    private suspend fun clearActiveProcess(process: SshProcess) {
        processMutex.withLock {
            if (activeProcess === process) {
                activeProcess = null
            }
        }
    }

    // The process is detached under the lock, so a concurrent stop and this call can never both
    // close it.
    private suspend fun closeActiveProcessIfPresent(forcefully: Boolean) {
        val processToClose = processMutex.withLock {
            activeProcess.also { activeProcess = null }
        }
        processToClose?.close(forcefully = forcefully)
    }

    private suspend fun closeRejectedProcess(process: SshProcess, forcefully: Boolean) {
        clearActiveProcess(process)
        process.close(forcefully = forcefully)
    }

    // Only a reported first-deploy failure, with no client stop, sets FailedToDeployIjent. Every
    // other failure, including a first deploy that fails after stop, is only logged as a warning
    // with its attempt number.
    private suspend fun onDeployFailure(
        reportFailure: Boolean,
        currentAttempt: Int,
        error: DeployError,
    ) {
        if (reportFailure && !clientStopRequested) {
            error(LOG, "Ijent deployment failed with ID: $sessionId", error)
            processTracker.updateStatus(IjentDeploymentStatus.FailedToDeployIjent(error))
            return
        }

        warn(LOG, "Ijent reconnect attempt $currentAttempt failed for session $sessionId", error)
    }

    // These are the keys for the extra environment variables built in prepareEnvironmentVariables.
    companion object {
        private const val MIN_FREE_SPACE_ENV = "min_free_mb"
        private const val CLI_URL_ENV = "cli_url"
        private const val CLI_SHA1_ENV = "cli_sha1"
        private const val CLI_VERSION_ENV = "cli_version"
    }

    // Holds a deployed process that is not yet accepted, together with the remote listening port
    // and the local dynamic forwarding port.
    private data class DeploymentAttempt(
        val process: SshProcess,
        val remotePort: Int,
        val localProxyPort: Int,
    )

    // DisconnectedAfterExit is a data class, so two exits with the same code compare equal.
    // Connected is always set between them, so each exit still gets its own value.
    private sealed interface IjentSessionConnectionState {
        data object DisconnectedInitial : IjentSessionConnectionState
        data object Connected : IjentSessionConnectionState
        data class DisconnectedAfterExit(val exitCode: Int) : IjentSessionConnectionState
        data object Finished : IjentSessionConnectionState
    }
}
