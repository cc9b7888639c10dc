/*
 * Forwards ERROR-level log events that carry a throwable to an error-report endpoint as
 * ExceptionData. start creates a bounded channel and launches the sender through sendErrors.
 * append only enqueues without blocking. stop closes the channel, then waits up to five seconds
 * for the sender to finish. Messages are kept only for throwables judged sanitized, while type,
 * stack trace and cause chain are converted for every reported throwable.
 */
package com.jetbrains.app.daemon.observability.diogen

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.IThrowableProxy
import ch.qos.logback.classic.spi.ThrowableProxy
import ch.qos.logback.core.AppenderBase
import com.jetbrains.app.daemon.config.configKey
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.logger.LoggedError
import com.jetbrains.app.observability.diogen.ExceptionData
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.builtins.serializer

/** The error-report service's address, `errorReportEndpoint` in the daemon's config file. */
val ERROR_REPORT_ENDPOINT_KEY = configKey("errorReportEndpoint", String.serializer(), "https://ea-report.example/trackerRpc/idea/createScr")

class DiogenAppender(
    private val httpClientProvider: HttpClientProvider,
    private val endpoint: String,
) : AppenderBase<ILoggingEvent>() {

    // Null before start and after stop; append drops events while it is null.
    private var state: State? = null

    private class State(
        val errorChannel: SendChannel<ExceptionData>,
        val senderJob: Job,
    )

    init {
        name = "DIOGEN"
    }

    override fun start() {
        // With DROP_OLDEST a full buffer discards its oldest report, so trySend in append never
        // waits.
        val errors = Channel<ExceptionData>(
            Channel.BUFFERED,
            BufferOverflow.DROP_OLDEST,
        )
        val job = sendErrors(httpClientProvider, endpoint, errors)
        state = State(errors, job)
        super.start()
    }

    override fun stop() {
        super.stop()
        // Clearing state first makes a repeated stop a no-op and keeps append away from the closed
        // channel.
        val state = this.state ?: return
        this.state = null
        state.errorChannel.close()
        runBlocking {
            // If sending stalls, stop gives up after five seconds; only the join is cancelled, not
            // the job.
            withTimeoutOrNull(5.seconds) {
                state.senderJob.join()
            }
        }
    }

    override fun append(event: ILoggingEvent) {
        if (!event.level.isGreaterOrEqual(Level.ERROR)) {
            return
        }
        val state = state ?: return
        val exceptionData = event.toExceptionData() ?: return
        state.errorChannel.trySend(exceptionData)
    }
}

private fun ILoggingEvent.toExceptionData(): ExceptionData? {
    val proxy = throwableProxy ?: return null
    return proxy.toExceptionData()
}

private fun IThrowableProxy.toExceptionData(): ExceptionData = ExceptionData(
    // Only messages of sanitized throwables are reported
    message = (if (isSanitized) message else null) ?: "",
    messageSanitized = true,
    type = className,
    stacktrace = stackTraceElementProxyArray?.map {
        ExceptionData.StackTraceElementData(it.stackTraceElement)
    } ?: emptyList(),
    cause = cause?.toExceptionData()
)

private val IThrowableProxy.isSanitized: Boolean get() {
    // Proxies that are not ThrowableProxy count as unsanitized, so their messages are sent empty.
    if (this !is ThrowableProxy) return false
    return throwable.isSanitized
}

private val safeFQNs = setOf("org.graalvm.nativeimage.MissingReflectionRegistrationError")

/**
 * Class-loading errors and the listed GraalVM error count as sanitized; LoggedError counts only
 * when its own flag is set.
 */
private val Throwable.isSanitized: Boolean get() =
    this is LoggedError && sanitized ||
            this is NoClassDefFoundError ||
            this is ClassNotFoundException ||
            javaClass.name in safeFQNs
