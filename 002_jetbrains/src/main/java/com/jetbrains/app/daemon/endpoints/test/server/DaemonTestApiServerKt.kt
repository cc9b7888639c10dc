/*
 * Exposes a set of test-only HTTP endpoints by registering GET and POST handlers on a Ktor route,
 * each one delegating to a single method of DaemonTestApiServer. Handlers read query parameters or
 * a JSON body, call the server, then reply with a serialized JSON result, plain text, or a bare
 * 200 status. For POST endpoints without a result, the 200 is written only after the server call
 * returns.
 */
package com.jetbrains.app.daemon.endpoints.test.server

import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.requiredParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import com.jetbrains.app.daemon.endpoints.test.shared.model.JetBrainsAppDiscoveryResponse
import com.jetbrains.app.daemon.endpoints.test.shared.model.LogRequest
import com.jetbrains.app.daemon.endpoints.test.shared.model.SshCommandRecordResponse

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

fun installDaemonTestApi(
    route: Route,
    api: DaemonTestApiServer,
) {
    route.get("/test/app/discovered") {
        val ret = api.appDiscovered()
        call.respondJson(value = ret, serializer = JetBrainsAppDiscoveryResponse.serializer())
    }

    // The client's request stays open for as long as awaitCancellation runs, so the 200 signals
    // that the awaited condition was reached; the other await endpoints below follow the same
    // pattern.
    route.post("/test/await-cancellation") {
        api.awaitCancellation()
        call.respond(HttpStatusCode.OK)
    }

    route.post("/test/await-close") {
        api.awaitClose()
        call.respond(HttpStatusCode.OK)
    }

    route.post("/test/await-close-cancelled") {
        api.awaitCloseCancelled()
        call.respond(HttpStatusCode.OK)
    }

    route.post("/test/await-close-published") {
        api.awaitClosePublished()
        call.respond(HttpStatusCode.OK)
    }

    route.post("/test/cancel-await") {
        api.cancelAwait()
        call.respond(HttpStatusCode.OK)
    }

    route.get("/test/exceptions") {
        val exceptionClass = call.requiredParameter("exceptionClass")
        // The message is optional; when the query parameter is absent, null is passed to
        // api.exceptions.
        val message = call.request.queryParameters["message"]
        api.exceptions(exceptionClass, message)
        call.respond(HttpStatusCode.OK)
    }

    route.get("/test/hello") {
        // A missing greetingName falls back to "World", so GET /test/hello calls
        // api.hello("World"); the reply is plain text rather than JSON.
        val greetingName = call.request.queryParameters["greetingName"] ?: "World"
        val ret = api.hello(greetingName)
        call.respondText(ret, ContentType.Text.Plain, HttpStatusCode.OK)
    }

    route.post("/test/log") {
        // The body is decoded with the LogRequest serializer before api.log runs.
        val request = call.receiveJson(LogRequest.serializer())
        api.log(request)
        call.respond(HttpStatusCode.OK)
    }

    route.post("/test/shutdown-server") {
        api.shutdownServer()
        call.respond(HttpStatusCode.OK)
    }

    route.get("/test/ssh/command-record") {
        // Both parameters reach sshCommandRecord as raw strings, with no numeric conversion of
        // processId.
        val connectionHandle = call.requiredParameter("connectionHandle")
        val processId = call.requiredParameter("processId")
        val ret = api.sshCommandRecord(connectionHandle, processId)
        call.respondJson(value = ret, serializer = SshCommandRecordResponse.serializer())
    }
}
