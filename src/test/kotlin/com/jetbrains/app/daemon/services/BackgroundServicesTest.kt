/*
 * Checks three background services in-process, without a running daemon. The first test drives the
 * periodic update loop with a hand-moved clock, a checker that always fails and a random source
 * that yields zero. It reads the loop's progress from a channel of check calls, a counter of clock
 * reads and the stored UpdatesMonitorEntity, which is cleared before and after the test. The other
 * two tests fold backdated log files in a temporary folder and route an uncaught coroutine failure
 * into a capturing global logger.
 */
package com.jetbrains.app.daemon.services

import com.jetbrains.app.daemon.logger.consolidateLogs
import com.jetbrains.app.daemon.logger.logFileShortName
import com.jetbrains.app.daemon.observability.coroutines.DefaultCoroutineExceptionHandler
import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.daemon.updates.DaemonUpdateChecker
import com.jetbrains.app.daemon.updates.UpdatesMonitorEntity
import com.jetbrains.app.daemon.updates.periodicUpdateCheck
import com.jetbrains.app.logger.Level
import com.jetbrains.app.logger.LogMessage
import com.jetbrains.app.logger.Logger
import com.jetbrains.rhizomedb.delete
import fleet.kernel.change
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.setLastModifiedTime
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BackgroundServicesTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `a failed update check doubles the delay and the next check waits for it`() = runBlocking {
    // Removes any monitor left by an earlier run, so the loop starts with no stored delay and
    // storedDelay cannot match an old entity.
    change { UpdatesMonitorEntity.all().forEach { it.delete() } }
    // The clock starts ten hours back, and the test asserts that previousCheckTime equals this
    // exact instant, so the loop must take its time from the given clock.
    val start = Clock.System.now() - 10.hours
    // Atomic because the loop reads the time on Dispatchers.Default while the test thread moves
    // it.
    val time = AtomicReference(start)
    // Counts every call to now(), which lets the test see that the loop went round again without
    // making a check.
    val reads = AtomicInteger()
    val clock = object : Clock {
      override fun now(): Instant = time.get().also { reads.incrementAndGet() }
    }
    // Unlimited, so send never suspends inside the checker; each element is the uptimeCheckCount
    // of one call.
    val checks = Channel<Int>(Channel.UNLIMITED)
    val failingService = object : DaemonUpdateChecker {
      override suspend fun checkForUpdates(successfulLaunches: Int, previousFailedLaunches: Int, uptimeCheckCount: Int): UpdateCheckResponse? {
        checks.send(uptimeCheckCount)
        // Returning null is the failed check: the stored delay goes from 2 hours after the first
        // call to 4 hours after the second.
        return null
      }
    }
    // No jitter wait: the jittered first delay is the shortest one.
    val noJitter = object : Random() {
      // With every bit zero, nextInt() and nextDouble() return 0.
      override fun nextBits(bitCount: Int) = 0
    }
    // Polls every 10 ms for up to 10 seconds (the Long overload of withTimeout takes
    // milliseconds), because the loop writes the entity on its own coroutine after the check
    // returns.
    suspend fun storedDelay(expected: Duration): UpdatesMonitorEntity = withTimeout(10_000) {
      while (UpdatesMonitorEntity.singleOrNull()?.checkDelay != expected) delay(10)
      UpdatesMonitorEntity.single()
    }

    // A 10 ms cycle delay makes each round of the loop short, so clock reads pile up quickly while
    // the test waits.
    val job = launch(Dispatchers.Default) { periodicUpdateCheck(clock, failingService, noJitter, cycleCheckDelay = 10.milliseconds) }
    try {
      // The first check of this uptime passes uptimeCheckCount 0.
      assertEquals(0, withTimeout(10_000) { checks.receive() })
      val monitor = storedDelay(2.hours)
      // The stored check time is the clock's reading, not wall time.
      assertEquals(start, monitor.previousCheckTime)
      assertEquals(1, monitor.successfulLaunches)
      // Two more rounds of the loop read the clock and find the doubled delay still ahead.
      val seen = reads.get()
      // Waiting on clock reads rather than on a fixed sleep ties the check to the loop's own
      // progress; the clock still says start, so start + 2 hours is ahead.
      withTimeout(10_000) { while (reads.get() < seen + 4) delay(10) }
      // tryReceive does not suspend; null means no second check has been sent.
      assertNull(checks.tryReceive().getOrNull(), "checked again before the doubled delay passed")

      // Moving the clock exactly 2 hours reaches the stored delay, so the second check runs with
      // uptimeCheckCount 1 and its failure stores 4 hours.
      time.set(start + 2.hours)
      assertEquals(1, withTimeout(10_000) { checks.receive() })
      assertEquals(start + 2.hours, storedDelay(4.hours).previousCheckTime)
    } finally {
      // The loop is cancelled and joined before the cleanup, so it cannot write a monitor after
      // the delete.
      job.cancelAndJoin()
      change { UpdatesMonitorEntity.all().forEach { it.delete() } }
    }
  }

  @Test
  fun `the housekeeper folds an old daemon log and leaves the live one and the rolled archives`() {
    // Each file holds its own name, and its modification time is set back by age minutes (age ×
    // 60,000 ms).
    fun log(name: String, age: Long) = dir.resolve(name).apply {
      writeText("$name\n")
      setLastModifiedTime(FileTime.fromMillis(System.currentTimeMillis() - age * 60_000))
    }
    // Expected outcome: daemon-1.log (50 minutes) is folded into daemon.log, and launcher-0.log,
    // the oldest of eleven launcher logs (40 minutes against 30 for launcher-10), into
    // satellite.log. daemon.1.log, satellite.1.log, the current daemon log and launcher-1 to
    // launcher-10 stay.
    log("daemon.1.log", 100)
    log("satellite.1.log", 100)
    log("daemon-1.log", 50)
    log("${logFileShortName("daemon")}.log", 0)
    (0..10).forEach { log("launcher-$it.log", 40L - it) }

    consolidateLogs(dir)

    val names = dir.listDirectoryEntries().map { it.name }.toSet()
    assertEquals(setOf("daemon.1.log", "satellite.1.log", "${logFileShortName("daemon")}.log", "daemon.log", "satellite.log") +
      (1..10).map { "launcher-$it.log" }, names)
    // A folded log is appended after a "----- name -----" line, and its source file is removed.
    assertEquals("----- daemon-1.log -----\ndaemon-1.log\n", dir.resolve("daemon.log").readText())
    assertEquals("----- launcher-0.log -----\nlauncher-0.log\n", dir.resolve("satellite.log").readText())
  }

  @Test
  fun `an uncaught coroutine failure is logged`() = runBlocking {
    // Thread-safe because the coroutine runs on Dispatchers.Default, the default for a scope with
    // no dispatcher, while the test thread reads the list.
    val logged = CopyOnWriteArrayList<LogMessage>()
    // use closes what setGlobalDelegate returns once the block ends.
    Logger.setGlobalDelegate(object : Logger {
      override fun log(message: LogMessage) {
        logged += message
      }
    }).use {
      val failure = IllegalStateException("lost")
      // The scope has no parent that could take the failure, so it goes to
      // DefaultCoroutineExceptionHandler; join waits for the coroutine to finish.
      CoroutineScope(DefaultCoroutineExceptionHandler() + CoroutineName("worker")).launch { throw failure }.join()
      // Matching by identity picks out the one message that carries this exact throwable; single
      // fails if there is none or more than one.
      val message = logged.single { it.cause === failure }
      assertEquals(Level.ERROR, message.level)
      // The logged text names the coroutine, here "worker".
      assertTrue("worker" in message.message, message.message)
    }
  }
}
