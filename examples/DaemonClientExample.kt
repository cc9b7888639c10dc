// Uses the client library the way a caller does: a DaemonExtractor that copies the bundle that the
// build made, daemonClient(...), GET /status through apiHttpClient, then close().
// Argument: the bundle's folder (default target/bundle). Run as the README's "Client library" says.

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonExtractor
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.CopyActionResult
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyTo
import kotlin.io.path.copyToRecursively
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalPathApi::class)
fun main(args: Array<String>) = runBlocking {
    val bundle = Path.of(args.firstOrNull() ?: "target/bundle").toAbsolutePath()
    val extractor = object : DaemonExtractor {
        override suspend fun extractTo(target: Path) {
            // Attributes are kept, so the executable stays executable.
            bundle.copyToRecursively(target, followLinks = false) { source, destination ->
                if (source != bundle) source.copyTo(destination, StandardCopyOption.COPY_ATTRIBUTES)
                CopyActionResult.CONTINUE
            }
        }
    }
    DaemonClient.daemonClient(extractor = extractor).use { client ->
        println("Connected: ${client.connectionState.value}")
        println("GET /status: ${client.apiHttpClient.get("/status").bodyAsText()}")
    }
}
