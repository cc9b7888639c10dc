/*
 * Sends exception reports from a channel to an HTTP endpoint, one compressed form POST per report,
 * in a background coroutine. The public sendErrors derives a client bound to the endpoint and
 * hands it to the private overload, which drains the channel until it closes. Each item goes to
 * submitError, which encodes it as form parameters, gzips the body and logs the numeric report id
 * from the reply. A failed report is logged and skipped, so the loop keeps running. main posts one
 * sample report by hand.
 */
package com.jetbrains.app.daemon.observability.diogen

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.network.DefaultHttpClientProvider
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.shared.isSnapshotEnvironment
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.observability.diogen.ExceptionData
import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import io.ktor.client.HttpClient
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.formUrlEncode
import io.ktor.http.parameters
import io.ktor.http.withCharset
import io.ktor.util.StringValuesBuilder
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.ReceiveChannel

internal val LOG = Logger.tag("diogen")

fun sendErrors(
    httpClientProvider: HttpClientProvider,
    endpoint: String,
    errorChannel: ReceiveChannel<ExceptionData>,
): Job {
    LOG.info("Reporting errors to '$endpoint'")
    // GlobalScope ties the job to no caller scope. It ends only when the channel closes or the
    // returned Job is cancelled, and use closes the derived client either way.
    return GlobalScope.launch(CoroutineName("diogen reporter")) {
        httpClientProvider.httpClient().diogenHttpClient(endpoint).use { httpClient ->
            sendErrors(httpClient, errorChannel)
        }
    }.apply {
        // This also runs on cancellation or failure. e is null after a normal close of the
        // channel.
        invokeOnCompletion { e ->
            LOG.debug("Error reporting stopped", e)
        }
    }
}

private suspend fun sendErrors(httpClient: HttpClient, errorChannel: ReceiveChannel<ExceptionData>) {
    // Each pass suspends until the next report arrives. The loop ends once the channel is closed
    // and empty.
    for (error in errorChannel) {
        try {
            submitError(httpClient, error)
        } catch (t: Throwable) {
            // If the job was cancelled, this rethrows cancellation instead of logging it as a
            // failed report. Otherwise the error is logged and the loop moves on.
            currentCoroutineContext().ensureActive()
            LOG.warn("Failed to submit error report", t)
        }
    }
}

/**
 * config builds a new client from the provider's settings plus a default URL, so posts that give
 * no URL go to endpoint.
 */
private fun HttpClient.diogenHttpClient(endpoint: String) = config {
    defaultRequest { url(endpoint) }
}

private suspend fun submitError(
    httpClient: HttpClient,
    error: ExceptionData,
) {
    val body = buildEaFormParameters(error)
    val response = httpClient.post {
        contentType(ContentType.Application.FormUrlEncoded.withCharset(Charsets.UTF_8))
        // The body is compressed by hand in gzip, so this header tells the server how to read it.
        header(HttpHeaders.ContentEncoding, "gzip")
        setBody(gzip(body.formUrlEncode()))
    }
    val responseBody = response.bodyAsText()
    // Success needs both status 200 and a body that is a bare integer. For example, " 4711\n"
    // trims to 4711, but a 200 reply with an HTML page is logged as a failure.
    val reportId = responseBody.trim().toLongOrNull()
    if (response.status == HttpStatusCode.OK && reportId != null) {
        LOG.info("Error report submitted: $reportId")
    } else {
        LOG.warn("Error report submission failed: ${response.status} $responseBody")
    }
}

private fun buildEaFormParameters(exceptionData: ExceptionData): Parameters = parameters {
    // Only the first three version components are reported
    val version = DaemonVersion.CURRENT.copy(suffix = null)

    append("user.login", "idea_anonymous")
    append("user.password", "guest")

    append("os.cpu.arch", CpuArch.current.archName)
    append("os.name", Os.current.kernelName)
    append("os.version", Os.currentVersion)
    appendNonEmpty("os.advanced", AdvancedOsInfo.currentString)

    appendNonEmpty("host.id", DaemonHostId.value)

    append("app.build", "JBD-$version")
    append("app.build.number", version.toString())
    append("app.product.code", "JBD")
    append("app.name", "Acme Daemon")

    append("daemon.snapshot.env", isSnapshotEnvironment().toString())

    appendNonEmpty("error.message", exceptionData.message)
    appendNonEmpty("error.stacktrace", exceptionData.stackTraceToString())
    append("report.automatic", "true")
}

private fun StringValuesBuilder.appendNonEmpty(key: String, value: String?) {
    // Whitespace-only values count as blank, so such keys are left out of the form entirely.
    if (value.isNullOrBlank()) return
    append(key, value)
}

private fun gzip(data: String): ByteArray {
    // The capacity is only a starting size; the buffer grows if the output is larger.
    val bos = ByteArrayOutputStream(data.length)
    // Closing the stream writes the gzip trailer. Reading bos before use returns would give
    // truncated data.
    GZIPOutputStream(bos).use {
        it.write(data.toByteArray(Charsets.UTF_8))
    }
    return bos.toByteArray()
}

fun main() {
    // Because the message is empty, appendNonEmpty leaves error.message out of the form.
    val error = ExceptionData(
        message = "",
        isBackendException = false,
        exceptionClassName = "SampleErrorClass",
        stacktrace = listOf(
            ExceptionData.StackTraceElementData(
                declaringClass = "SampleClass",
                methodName = "sampleMethod",
                file = "SampleFile.kt",
                lineNumber = 42,
            ),
        ),
        cause = ExceptionData(sampleException(10)),
    )
    runBlocking {
        DefaultHttpClientProvider().httpClient()
            .diogenHttpClient("https://ea-report.example/trackerRpc/idea/createScr")
            .use { httpClient -> submitError(httpClient, error) }
    }
}

/**
 * Each level of recursion adds one frame before the exception is made. With frames = 10, the trace
 * holds 11 sampleException frames, and any value of 0 or below returns at once.
 */
fun sampleException(frames: Int): Throwable {
    if (frames > 0) return sampleException(frames - 1)
    return Exception("Sample exception")
}
