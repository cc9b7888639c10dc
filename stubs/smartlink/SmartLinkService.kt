// Stand-in: the smart-link service that the daemon tells how a link it routed went (its host is not
// reachable from here). It takes the JSON posts to `/confirm` and records them. Runs and tests
// start it on loopback and point the daemon's `smartLinkEndpoint` setting at it.
package stubs.smartlink

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The service on `127.0.0.1:`[port] (0: any free port; see [url]). */
class SmartLinkService(port: Int = 0) : AutoCloseable {
  /** The confirmations in arrival order, as posted (`attempt_id`, `attempt_token`, `outcome`). */
  val confirmations = CopyOnWriteArrayList<JsonObject>()

  private val server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
    routing {
      post("/confirm") {
        val confirmation = Json.parseToJsonElement(call.receiveText()).jsonObject
        confirmations += confirmation
        println("Smart link confirmation: $confirmation")
        call.respondText("{}")
      }
    }
  }.start()

  val url = "http://127.0.0.1:${runBlocking { server.engine.resolvedConnectors().first().port }}"

  override fun close() = server.stop(0, 1000)
}

/** `SmartLinkServiceKt [port]`: serves until stopped. */
fun main(args: Array<String>) {
  val service = SmartLinkService(args.getOrNull(0)?.toInt() ?: 0)
  println("Smart link service at ${service.url}")
  Thread.currentThread().join()
}
