/*
 * Starts one real daemon for the whole class. Its update host comes from an environment variable
 * that points at a local UpdateService, and config.json sends error reports to a local
 * ErrorReportService. The init block writes both data files before start, because the daemon reads
 * them there; the malformed storage.json makes it log an error that the error-report test then
 * finds. Tests poll what the services recorded, so they do not depend on the order in which they
 * run.
 */
package com.jetbrains.app.daemon.services

import com.jetbrains.app.daemon.DaemonHome
import com.jetbrains.app.daemon.bundleExecutable
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.shared.updates.ENV_JETBRAINS_DAEMON_UPDATE_HOST
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.services.ErrorReportService
import stubs.services.UpdateService

/** A started daemon whose two settings point at the local update and error-report services. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DaemonServicesTest {
  /**
   * A one-second delay sent back by the update service; the stored value PT1S and the quick second
   * check follow from it.
   */
  private val updates = UpdateService(checkDelaySeconds = 1)
  private val errorReports = ErrorReportService()
  private val home = DaemonHome(env = mapOf(ENV_JETBRAINS_DAEMON_UPDATE_HOST to updates.url))
  private val dataDirectory = home.root.resolve("data/jetbrainsd/data").createDirectories()

  init {
    // The endpoint path is appended to the service's base URL.
    dataDirectory.resolve("config.json").writeText("""{"errorReportEndpoint":"${errorReports.url}/trackerRpc/idea/createScr"}""")
    // An unreadable snapshot: the storage logs its error with the throwable and starts empty.
    dataDirectory.resolve("storage.json").writeText("{not json")
    home.start(bundleExecutable, "run")
    home.awaitStatus()
  }

  @AfterAll
  fun stop() {
    // The daemon is closed before the services it calls.
    home.close()
    updates.close()
    errorReports.close()
  }

  /**
   * Polls up to 900 times at 100 ms, about 90 seconds, returning the first non-null value; fail
   * throws, so the function returns a T or throws.
   */
  private fun <T : Any> await(what: String, value: () -> T?): T {
    repeat(900) {
      value()?.let { return it }
      Thread.sleep(100)
    }
    fail("No $what")
  }

  @Test
  fun `the first check counts the launch and the delay that came back times the next`() {
    await("second check") { updates.checks.takeIf { it.size >= 2 } }
    // The first request carries only successfulLaunches 1; the second carries successfulLaunches 0
    // and uptimeCheckCount 1.
    assertEquals(mapOf("successfulLaunches" to 1), updates.checks[0])
    assertEquals(mapOf("successfulLaunches" to 0, "uptimeCheckCount" to 1), updates.checks[1])
    // PT1S is the ISO-8601 form of one second, the delay that UpdateService returned.
    await("stored delay") { dataDirectory.resolve("storage.json").readText().takeIf { "\"checkDelay\":\"PT1S\"" in it } }
  }

  @Test
  fun `an error logged with its throwable reaches the error-report service`() {
    val report = await("error report") { errorReports.reports.firstOrNull() }
    val stack = report["error.stacktrace"].orEmpty()
    // The stack trace starts with the exception's class name, then a tab-indented frame.
    assertTrue(stack.startsWith("kotlinx.serialization.json.JsonDecodingException\n\tat "), stack)
    assertTrue("\tat com.jetbrains.app.daemon.rhizome.StorageKt.loadSnapshot" in stack, stack)
    assertNull(report["error.message"])
    // The host id in the report matches the host_id file in the data folder.
    assertEquals(dataDirectory.resolve("host_id").readText(), report["host.id"])
    assertEquals("JBD-${DaemonVersion.CURRENT_STRING}", report["app.build"])
  }
}
