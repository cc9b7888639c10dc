// Stand-in: the update-check service that the daemon asks (its host is not reachable from here). It
// answers every check with the delay it was started with, and records the counts that each check
// carried. Runs and tests start it on loopback.
package stubs.services

import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

/** The service on `127.0.0.1:`[port] (0: any free port; see [url]), answering `checkDelay` = [checkDelaySeconds]. */
class UpdateService(private val checkDelaySeconds: Long, port: Int = 0) : AutoCloseable {
  /** The counts of each check in order: `successfulLaunches`, `previousFailedLaunches`, `uptimeCheckCount`, as sent. */
  val checks = CopyOnWriteArrayList<Map<String, Int>>()

  private val server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
    routing {
      get("{...}") {
        val counts = listOf("successfulLaunches", "previousFailedLaunches", "uptimeCheckCount")
          .mapNotNull { name -> call.request.queryParameters[name]?.let { name to it.toInt() } }.toMap()
        checks += counts
        println("Update check from '${call.request.headers["User-Agent"]}': $counts")
        call.respondText("""{"checkDelay":$checkDelaySeconds}""", ContentType.Application.Json)
      }
    }
  }.start()

  val url = "http://127.0.0.1:${runBlocking { server.engine.resolvedConnectors().first().port }}"

  override fun close() = server.stop(0, 1000)
}

/** `UpdateServiceKt [port [checkDelaySeconds]]`: serves until stopped. */
fun main(args: Array<String>) {
  val service = UpdateService(args.getOrNull(1)?.toLong() ?: 3600, args.getOrNull(0)?.toInt() ?: 0)
  println("Update service at ${service.url}")
  Thread.currentThread().join()
}
