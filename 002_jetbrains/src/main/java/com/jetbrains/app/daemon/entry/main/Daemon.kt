@file:JvmName("Daemon")

package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.applications.intellij.intellijIdeCleanupWorker
import com.jetbrains.app.daemon.applications.launchJetBrainsAppProcessWorker
import com.jetbrains.app.daemon.applications.lookForAppInstallationPath
import com.jetbrains.app.daemon.applications.registerJetBrainsAppFallbackUriHandler
import com.jetbrains.app.daemon.applications.intellij.intellijProcessWatcherWorker
import com.jetbrains.app.daemon.applications.intellij.registerIntellijToolFamilyProvider
import com.jetbrains.app.daemon.endpoints.air.server.DaemonAirWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.air.server.ws.installDaemonAirWsApi
import com.jetbrains.app.daemon.endpoints.environments.server.DaemonEnvironmentsApiServerImpl
import com.jetbrains.app.daemon.endpoints.environments.server.installDaemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.intellij.server.DaemonIntellijApiServerImpl
import com.jetbrains.app.daemon.endpoints.intellij.server.installDaemonIntellijApi
import com.jetbrains.app.daemon.endpoints.navigation.server.DaemonNavigationApiServerImpl
import com.jetbrains.app.daemon.endpoints.navigation.server.installDaemonNavigationApi
import com.jetbrains.app.daemon.endpoints.workspaces.server.DaemonWorkspacesWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.workspaces.server.ws.installDaemonWorkspacesWsApi
import com.jetbrains.app.daemon.config.DaemonConfig
import com.jetbrains.app.daemon.config.loadJsonConfig
import com.jetbrains.app.daemon.endpoints.system.server.DaemonInternalApiServerImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.DaemonSshApiServerImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.DaemonSshWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.ProcessSocketManager
import com.jetbrains.app.daemon.endpoints.ssh.server.SshConnectionRegistry
import com.jetbrains.app.daemon.endpoints.ssh.server.SshProcessTracker
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandlerRegistry
import com.jetbrains.app.daemon.endpoints.ssh.server.installDaemonSshApi
import com.jetbrains.app.daemon.endpoints.ssh.server.ws.installDaemonSshWsApi
import com.jetbrains.app.daemon.auth.authn.impl.AuthNUserHandlerImpl
import com.jetbrains.app.daemon.auth.authn.impl.JcpHandlerImpl
import com.jetbrains.app.daemon.auth.authn.impl.handleGlobalUserTokenRequests
import com.jetbrains.app.daemon.auth.authn.impl.handleLoginRequests
import com.jetbrains.app.daemon.auth.authn.impl.handleOrgUserTokenRequests
import com.jetbrains.app.daemon.auth.authn.impl.handleOrgUsersInfoRequests
import com.jetbrains.app.daemon.auth.authn.impl.handleRefreshRequests
import com.jetbrains.app.daemon.auth.jcp.JCP_BASE_URL_KEY
import com.jetbrains.app.daemon.endpoints.authn.server.DaemonAuthNApiServerImpl
import com.jetbrains.app.daemon.endpoints.authn.server.installDaemonAuthNApi
import com.jetbrains.app.daemon.endpoints.system.server.DaemonSystemApiServerImpl
import com.jetbrains.app.daemon.endpoints.system.server.DaemonSystemWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.system.server.installDaemonInternalApi
import com.jetbrains.app.daemon.endpoints.system.server.installDaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.server.ws.installDaemonSystemWsApi
import com.jetbrains.app.daemon.endpoints.test.server.DaemonTestApiServerImpl
import com.jetbrains.app.daemon.endpoints.test.server.installDaemonTestApi
import com.jetbrains.app.daemon.endpoints.test.server.DaemonTestWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.test.server.ws.installDaemonTestWsApi
import com.jetbrains.app.daemon.entry.main.runtime.StartupPhase
import com.jetbrains.app.daemon.entry.main.runtime.StartupReporter
import com.jetbrains.app.daemon.entry.main.runtime.writeDaemonSocketInfoSafe
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.lock.DaemonLock
import com.jetbrains.app.daemon.network.DefaultHttpClientProvider
import com.jetbrains.app.daemon.observability.coroutines.DefaultCoroutineExceptionHandler
import com.jetbrains.app.daemon.observability.diogen.DiogenAppender
import com.jetbrains.app.daemon.observability.diogen.ERROR_REPORT_ENDPOINT_KEY
import com.jetbrains.app.daemon.openssh.askpass.daemonImpl.DaemonAskpassHandler
import com.jetbrains.app.daemon.os.desktop.launchSystemUriSchemeRegistration
import com.jetbrains.app.daemon.os.desktop.systemJetBrainsAppLocator
import com.jetbrains.app.daemon.os.desktop.systemUriSchemeHandler
import com.jetbrains.app.daemon.openssh.askpass.daemonImpl.DaemonAskpassServiceStarter
import com.jetbrains.app.daemon.openssh.impl.SshConnectionServiceImpl
import com.jetbrains.app.daemon.logger.DAEMON_LOG_PROCESS_NAME
import com.jetbrains.app.daemon.logger.LogbackLoggerService
import com.jetbrains.app.daemon.logger.launchLogHousekeeper
import com.jetbrains.app.daemon.logger.loggerContext
import com.jetbrains.app.daemon.logger.withLogger
import com.jetbrains.app.daemon.os.desktop.systemUriLauncher
import com.jetbrains.app.daemon.os.process.token.currentPid
import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.daemon.rhizome.withDaemonJsonStorage
import com.jetbrains.app.daemon.server.ServerStartFailure
import com.jetbrains.app.daemon.server.runServerSuspending
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.daemon.shared.exitProcess
import com.jetbrains.app.daemon.updates.periodicUpdateCheck
import com.jetbrains.app.environments.LocalEnvironmentEntity
import com.jetbrains.app.keychain.BackendKeychain
import com.jetbrains.app.keychain.handleSecrets
import com.jetbrains.keychain.selectBackend
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import fleet.kernel.change
import io.ktor.server.routing.Routing
import java.nio.file.Path
import kotlin.io.path.deleteIfExists
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import org.slf4j.Logger.ROOT_LOGGER_NAME

private val LOG = Logger.tag("daemon")

/** The daemon's durable entities, saved as JSON. */
const val DAEMON_STORAGE_FILE_NAME = "storage.json"

/** The daemon's settings file, read once at start; a missing or bad file gives the defaults. */
const val DAEMON_CONFIG_FILE_NAME = "config.json"

/**
 * The `run` mode: the daemon itself. Holds the single-instance lock for its whole life, reports its
 * start to the launcher and serves the API on the Unix socket until a shutdown signal comes.
 */
fun daemonMain(processStartTimeNanos: Long) {
  val exitCode = try {
    withLogger(fileName = DAEMON_LOG_PROCESS_NAME, roll = true) {
      // Kept open until the daemon ends: the lock frees only when this handle is closed.
      val lock = DaemonLock.tryLock() ?: run {
        LOG.info("Another daemon instance holds the lock, exiting")
        return@withLogger DaemonExitCode.Main.SECONDARY_INSTANCE
      }
      lock.use {
        try {
          LOG.info("JetBrains Daemon v${DaemonVersion.CURRENT_STRING} (pid $currentPid)\n${DaemonPaths.debugInfo()}")
          val reporter = StartupReporter(processStartTimeNanos)
          writeDaemonSocketInfoSafe()
          val config = loadJsonConfig(DaemonPaths.dataDirectory.resolve(DAEMON_CONFIG_FILE_NAME))
          // From here on, errors logged with their throwable are sent to the error-report service.
          loggerContext().getLogger(ROOT_LOGGER_NAME).addAppender(
            DiogenAppender(DefaultHttpClientProvider(), config[ERROR_REPORT_ENDPOINT_KEY]).apply { context = loggerContext(); start() }
          )
          runBlocking(CoroutineName("daemon") + DefaultCoroutineExceptionHandler()) {
            // Durable entities are loaded before anything runs and saved after everything stopped.
            withDaemonJsonStorage(DaemonPaths.dataDirectory.resolve(DAEMON_STORAGE_FILE_NAME), daemonStorageKey) {
              runDaemon(reporter, config)
            }
          }
          LOG.info("Daemon stopped")
          DaemonExitCode.SUCCESS
        } catch (t: Throwable) {
          LOG.error("Daemon failed", t)
          DaemonExitCode.FAILURE
        }
      }
    }
  } catch (t: Throwable) {
    // The log itself may be what failed; stderr goes to the launcher's stderr.log.
    t.printStackTrace()
    DaemonExitCode.FAILURE
  }
  // Closes the log files and sends the error reports still queued (for at most 5 s).
  loggerContext().stop()
  exitProcess(exitCode)
}

/**
 * Serves the API groups and runs the workers until the process or the server is asked to shut
 * down; leaving cancels them all.
 */
private suspend fun runDaemon(reporter: StartupReporter, config: DaemonConfig) = coroutineScope {
  val processShutdownSignal = CompletableDeferred<String>()
  val serverShutdownSignal = CompletableDeferred<Unit>()
  // Handed to the APIs that run work in the daemon's context rather than the call's; without the
  // Job, a call's cancellation still reaches that work.
  val daemonContext = coroutineContext.minusKey(Job)
  // The daemon holds the lock, so a socket file left at the path is stale and would block the bind.
  Path.of(DaemonSocket.socketPath).deleteIfExists()
  val httpClientProvider = DefaultHttpClientProvider()
  // ssh runs are not cancelled with the daemon: a kept-alive command outlives it, and its record too.
  val sshScope = CoroutineScope(daemonContext)
  val sshProcessTracker = SshProcessTracker(ProcessSocketManager(sshScope), sshScope)
  val sshPromptHandlers = WebSocketPromptHandlerRegistry()
  // Made once, like its siblings: a server started again after its socket file went keeps the handles.
  val sshConnectionRegistry = SshConnectionRegistry()
  val askpassHandler = DaemonAskpassHandler()
  val sshConnectionService = SshConnectionServiceImpl(DaemonAskpassServiceStarter().start(askpassHandler, sshScope), sshScope)
  sshProcessTracker.reconcileSshCommandRecords()
  // Workspaces are kept in the local environment, and tools are listed through their families.
  change { LocalEnvironmentEntity.upsert() }
  registerIntellijToolFamilyProvider()
  intellijProcessWatcherWorker()
  intellijIdeCleanupWorker()
  // jetbrains: links that no tool takes go to the app, known from its reports or found installed.
  val uriSchemeHandler = systemUriSchemeHandler()
  registerJetBrainsAppFallbackUriHandler(uriSchemeHandler)
  lookForAppInstallationPath(systemJetBrainsAppLocator())
  launch(CoroutineName("server")) {
    runServer(reporter) {
      installDaemonSystemApi(this, DaemonSystemApiServerImpl(LogbackLoggerService()))
      installDaemonSystemWsApi(DaemonSystemWsApiServerImpl(daemonContext))
      installDaemonTestApi(this, DaemonTestApiServerImpl(serverShutdownSignal))
      installDaemonTestWsApi(this, DaemonTestWsApiServerImpl(DaemonVersion.CURRENT_STRING))
      installDaemonAuthNApi(this, DaemonAuthNApiServerImpl(httpClientProvider, AuthNUserHandlerImpl()))
      installDaemonSshApi(this, DaemonSshApiServerImpl(sshConnectionService, sshPromptHandlers, sshProcessTracker, sshScope, sshConnectionRegistry))
      installDaemonSshWsApi(DaemonSshWsApiServerImpl(sshPromptHandlers, sshProcessTracker))
      installDaemonIntellijApi(this, DaemonIntellijApiServerImpl())
      installDaemonNavigationApi(this, DaemonNavigationApiServerImpl())
      installDaemonEnvironmentsApi(this, DaemonEnvironmentsApiServerImpl())
      installDaemonWorkspacesWsApi(DaemonWorkspacesWsApiServerImpl(daemonContext))
      installDaemonAirWsApi(DaemonAirWsApiServerImpl(daemonContext))
      installDaemonInternalApi(DaemonInternalApiServerImpl(askpassHandler, processShutdownSignal, config))
    }
  }
  // Workers: one start line each, in this scope, so that the shutdown below ends them.
  launchJetBrainsAppProcessWorker()
  launchSystemUriSchemeRegistration(uriSchemeHandler)
  launch(CoroutineName("update-check")) { periodicUpdateCheck() }
  launchLogHousekeeper()
  // Sign-in: the secrets mirrored to the system keychain, the JCP of the setting, the request workers.
  launch(Dispatchers.IO) {
    handleSecrets(BackendKeychain(selectBackend(DaemonPaths.dataDirectory.toFile(), defaultCredentialsStorageTimeout = 10.seconds)))
  }
  launch {
    runCatching { JcpHandlerImpl(this@coroutineScope, httpClientProvider).setBaseUrl(config[JCP_BASE_URL_KEY]) }
      .onFailure { LOG.error("JCP base URL not applied", it) }
  }
  with(httpClientProvider) {
    handleLoginRequests(systemUriLauncher())
    handleRefreshRequests()
    handleOrgUsersInfoRequests()
    handleOrgUserTokenRequests()
    handleGlobalUserTokenRequests()
  }
  val reason = select {
    processShutdownSignal.onAwait { it }
    serverShutdownSignal.onAwait { "server shutdown requested" }
  }
  LOG.info("Shutting down: $reason")
  // Calls in flight, such as the one that asked for the shutdown, get a moment to be answered.
  delay(1.seconds)
  coroutineContext.cancelChildren()
}

/** Runs the server; a failure to start or serve is reported and the server is started again. */
private suspend fun runServer(reporter: StartupReporter, configuration: Routing.() -> Unit): Nothing {
  while (true) {
    try {
      runServerSuspending(onStarted = { reporter.startupPhase(StartupPhase.SERVER_STARTED) }, configuration)
    } catch (e: ServerStartFailure) {
      LOG.error("Server failed, restarting", e)
      reporter.startupPhase(StartupPhase.SERVER_RESTARTING)
      delay(1.seconds)
    }
  }
}
