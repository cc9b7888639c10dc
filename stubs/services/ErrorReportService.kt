// Stand-in: the error-report service that the daemon posts its errors to (its host is not reachable
// from here). It takes the gzipped form post, keeps the report and answers the number it assigns.
// Runs and tests start it on loopback.
package stubs.services

import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.http.parseQueryString
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking

/** The service on `127.0.0.1:`[port] (0: any free port; see [url]); report `n` is `reports[n - 1]`. */
class ErrorReportService(port: Int = 0) : AutoCloseable {
  val reports = CopyOnWriteArrayList<Parameters>()

  private val server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
    routing {
      post("{...}") {
        val body = call.receive<ByteArray>()
        val form = when (call.request.headers[HttpHeaders.ContentEncoding]) {
          "gzip" -> GZIPInputStream(body.inputStream()).readBytes()
          else -> body
        }
        val report = parseQueryString(form.decodeToString())
        val number = synchronized(reports) { reports += report; reports.size }
        println("Error report $number from host ${report["host.id"]}:\n${report["error.stacktrace"]}")
        call.respondText(number.toString())
      }
    }
  }.start()

  val url = "http://127.0.0.1:${runBlocking { server.engine.resolvedConnectors().first().port }}"

  override fun close() = server.stop(0, 1000)
}

/** `ErrorReportServiceKt [port]`: serves until stopped. */
fun main(args: Array<String>) {
  val service = ErrorReportService(args.getOrNull(0)?.toInt() ?: 0)
  println("Error report service at ${service.url}")
  Thread.currentThread().join()
}
