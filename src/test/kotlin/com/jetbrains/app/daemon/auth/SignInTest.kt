package com.jetbrains.app.daemon.auth

import com.jetbrains.app.daemon.DaemonHome
import com.jetbrains.app.daemon.applications.awaitValue
import com.jetbrains.app.daemon.bundleExecutable
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.signin.SignInService

/**
 * Sign-in through the bundle's daemon against the sign-in service stand-in, with the stand-in browser
 * on the PATH, and secrets in GNOME Keyring on a private session bus (the file store where there is
 * none).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SignInTest {
  private val service = SignInService()
  private val home = DaemonHome()
  private val helpers = mutableListOf<Process>()
  private val withKeyring = listOf("dbus-daemon", "gnome-keyring-daemon").all { tool ->
    System.getenv("PATH").split(':').any { Path.of(it, tool).exists() }
  }
  private var daemon: Process

  init {
    home.environment["PATH"] = "${Path.of("stubs/signin").toAbsolutePath()}:${System.getenv("PATH")}"
    home.environment["DBUS_SESSION_BUS_ADDRESS"] = "unix:path=${home.root}/bus"
    // The daemon runs in the C locale with a name that is not ASCII: the secrets keep it whatever the locale.
    home.environment["LC_ALL"] = "C"
    service.user += "name" to "Zoë Ünal"
    if (withKeyring) {
      helpers += ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=unix:path=${home.root}/bus").start()
      while (!home.root.resolve("bus").exists()) Thread.sleep(50)
      helpers += ProcessBuilder("gnome-keyring-daemon", "--foreground", "--unlock", "--components=secrets").apply {
        environment().putAll(home.environment + mapOf("HOME" to "${home.root}", "XDG_DATA_HOME" to "${home.root}/keyring"))
      }.start().apply {
        outputStream.use { it.write("password".toByteArray()) }
        inputReader().readLine() // printed once it serves
      }
    }
    home.root.resolve("data/jetbrainsd/data").createDirectories().resolve("config.json").writeText("""{"jcpBaseUrl": "${service.url}"}""")
    daemon = startDaemon()
  }

  private fun startDaemon() = home.start(bundleExecutable, "run").also { home.awaitStatus() }

  private fun restart() {
    runBlocking { home.client.post("/test/shutdown-server") }
    assertTrue(daemon.waitFor(30, TimeUnit.SECONDS))
    daemon = startDaemon()
  }

  @AfterAll
  fun stop() {
    home.close()
    helpers.reversed().forEach { it.destroy(); it.waitFor() }
    service.close()
  }

  private fun call(method: HttpMethod, path: String, body: String? = null): Pair<Int, String> = runBlocking {
    home.client.request(path) {
      this.method = method
      if (body != null) {
        contentType(ContentType.Application.Json)
        setBody(body)
      }
    }.let { it.status.value to it.bodyAsText() }
  }

  /**
   * A new login. Until a finished login request is dropped, just after its answer, a login shares that answer: a
   * shared success got no tokens from the service, and is asked again.
   */
  private fun login(): Pair<Int, String> = awaitValue {
    service.refreshTokens.clear()
    service.accessTokens.clear()
    call(HttpMethod.Post, "/accounts/authn/login?force=true").takeIf { it.first != 200 || service.accessTokens.isNotEmpty() }
  }

  /** A login after a failed one, whose answer a login shares until its request is dropped. */
  private fun loginAfter(failure: String): Pair<Int, String> = awaitValue { login().takeIf { !it.second.contains(failure) } }

  private fun session() = call(HttpMethod.Get, "/accounts/authn/session")

  private fun organizations() = call(HttpMethod.Get, "/accounts/authn/organizations")

  @Test
  fun `login gives the account, and the session outlives a restart`() {
    val (status, account) = login()
    assertEquals(200, status)
    assertContains(account, "\"email\":\"jane@example.org\"")
    assertEquals(200 to account, session())
    // Without force, the session is answered and no new tokens are asked for.
    val tokens = service.accessTokens.toSet()
    assertEquals(200 to account, call(HttpMethod.Post, "/accounts/authn/login"))
    assertEquals(tokens, service.accessTokens)

    restart()
    assertEquals(200 to account, session())
    // With a keyring the secrets are there, and the file store stays unused.
    assertEquals(!withKeyring, home.root.resolve("data/jetbrainsd/data/.securestorage").exists())
  }

  @Test
  fun `a sign-in after a sign-out is kept across a restart`() {
    login()
    assertEquals(200, call(HttpMethod.Post, "/accounts/authn/logout").first)
    val (status, account) = login()
    assertEquals(200, status)
    restart()
    assertEquals(200 to account, session())
  }

  @Test
  fun `organizations come from the service`() {
    login()
    assertEquals(200 to """[{"id":"org-1","name":"Acme","workspaces":[{"id":"ws-1","name":"Main"}]}]""", organizations())
  }

  @Test
  fun `an org token and a global token come from switched audiences`() {
    login()
    val (status, token) = call(HttpMethod.Post, "/accounts/authn/token", """{"organizationId":"org-1","workspaceId":"ws-1","audience":"svc","scope":["b","a"]}""")
    assertEquals(200, status)
    val orgSwitch = service.audienceSwitches.last()
    assertTrue(Regex("\"accessToken\":\"([^\"]+)\"").find(token)!!.groupValues[1] in service.accessTokens)
    assertEquals(listOf("org-1", "ws-1", "svc", "a b"), listOf("org_id", "workspace_id", "audience", "scope").map { orgSwitch[it] })
    assertTrue(orgSwitch["orgs_user_info"]!!.isNotEmpty())

    assertEquals(200, call(HttpMethod.Post, "/accounts/authn/token/global", """{"audience":"all"}""").first)
    assertEquals(null, service.audienceSwitches.last()["org_id"])
  }

  @Test
  fun `an expired access token is refreshed, and a refused refresh signs out`() {
    service.accessTokenLifetime = 0
    try {
      login()
      val firstRefreshToken = service.refreshTokens.keys.single()
      assertEquals(200, organizations().first)
      assertTrue(firstRefreshToken !in service.refreshTokens.keys && service.refreshTokens.size == 1)

      service.refreshTokens.clear() // the service now answers 401 to the refresh
      assertEquals(204, organizations().first)
      assertEquals(204, session().first)
    }
    finally {
      service.accessTokenLifetime = 3600
    }
  }

  @Test
  fun `logout revokes both tokens at the service`() {
    login()
    val tokens = service.refreshTokens.keys + service.accessTokens
    assertEquals(200, call(HttpMethod.Post, "/accounts/authn/logout").first)
    assertEquals(204, session().first)
    assertEquals(tokens, service.revoked.toSet().intersect(tokens))
  }

  @Test
  fun `login fails on a wrong state and on an ID token of another issuer`() {
    service.callbackState = "forged"
    val (status, body) = login()
    service.callbackState = null
    assertEquals(500 to true, status to body.contains("Unexpected state"))

    service.idTokenIssuer = "http://127.0.0.1:1"
    val (status2, body2) = loginAfter("Unexpected state")
    service.idTokenIssuer = null
    assertEquals(500 to true, status2 to body2.contains("Invalid ID token"))
    assertEquals(200, loginAfter("Invalid ID token").first)
  }
}
