/*
 * Stand-in for the AiMemo backend, which can't be had here: a small HTTP server with JSON bodies,
 * users and sessions in memory, listening where R.string.api_base_url points (127.0.0.1:8787).
 * The tests and the start command run it. Its routes are split by area: this file serves sign-in,
 * sessions and the account; the other files of stubs/ add theirs through [StubBackend.route].
 */
package art.lazying.aimemo.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubUser(val id: String, val email: String, var password: String?, val displayName: String?, val provider: String) {
    fun json(): JSONObject = JSONObject().put("id", id).put("email", email).put("display_name", displayName)
        .put("provider", provider)
}

/** One request as the routes see it. [user] is the signed-in user of the bearer token, if any. */
class StubCall(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: ByteArray,
    val headers: Map<String, String>,
    val user: StubUser?,
    val token: String?,
) {
    fun json() = JSONObject(body.toString(Charsets.UTF_8).ifBlank { "{}" })
}

class StubReply(val status: Int, val body: ByteArray, val contentType: String = "application/json", val location: String? = null)

fun ok(json: JSONObject = JSONObject()) = StubReply(200, json.toString().toByteArray())
fun fail(status: Int, error: String) = StubReply(status, JSONObject().put("error", error).toString().toByteArray())

class StubBackend(private val port: Int = 8787) {
    val users = mutableListOf<StubUser>()
    val sessions = mutableMapOf<String, StubUser>()
    /** Every request seen, as "METHOD path?query", for tests that check what the app sent. */
    val log: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    private val routes = mutableMapOf<String, (StubCall) -> StubReply>()
    /** Routes ("METHOD path") that answer 503 for now, as a backend under maintenance would. */
    val unavailable: MutableSet<String> = java.util.concurrent.CopyOnWriteArraySet()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private val ssoAttempts = mutableMapOf<String, JSONObject>()

    /** Adds a route; one with [signedIn] answers 401 "invalid token" without a live session. */
    fun route(method: String, path: String, signedIn: Boolean = true, handler: (StubCall) -> StubReply) {
        routes["$method $path"] = { call -> if (signedIn && call.user == null) fail(401, "invalid token") else handler(call) }
    }

    fun randomKey(): String {
        val bytes = ByteArray(32).also(random::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun createUser(email: String, password: String?, displayName: String?, provider: String) =
        StubUser(UUID.randomUUID().toString(), email, password, displayName, provider).also { users += it }

    fun session(user: StubUser): JSONObject {
        val token = randomKey()
        sessions[token] = user
        return JSONObject().put("access_token", token).put("user", user.json())
    }

    init {
        route("POST", "/auth/register", signedIn = false) { call ->
            val body = call.json()
            val email = body.optString("email").trim()
            when {
                email.isEmpty() || body.optString("password").isEmpty() -> fail(400, "Email and password are required.")
                users.any { it.email == email } -> fail(409, "An account with this email already exists.")
                else -> ok(session(createUser(email, body.getString("password"), body.optString("display_name").ifBlank { null }, "password")))
            }
        }
        route("POST", "/auth/login", signedIn = false) { call ->
            val body = call.json()
            val email = body.optString("email").trim()
            val user = users.firstOrNull { it.email == email && it.password != null && it.password == body.optString("password") }
            when {
                email.isEmpty() || body.optString("password").isEmpty() -> fail(400, "Email and password are required.")
                user == null -> fail(401, "Incorrect email or password.")
                else -> ok(session(user))
            }
        }
        // Google's check of the id token is not had here: a non-blank token passes, and the user
        // comes from the email hint.
        route("POST", "/auth/google", signedIn = false) { call ->
            val body = call.json()
            val email = body.optString("email_hint")
            if (body.optString("id_token").isBlank() || email.isBlank()) return@route fail(401, "Google sign-in could not be verified.")
            ok(session(users.firstOrNull { it.email == email } ?: createUser(email, null, body.optString("fallback_name").ifBlank { null }, "google")))
        }
        route("GET", "/auth/session") { call -> ok(JSONObject().put("access_token", call.token).put("user", call.user!!.json())) }
        route("POST", "/auth/sso/start", signedIn = false) { call ->
            val body = call.json()
            val attempt = UUID.randomUUID().toString()
            ssoAttempts[attempt] = JSONObject().put("completion_key", body.getString("completion_key"))
            ok(JSONObject().put("attempt_id", attempt).put("open_url", "https://aimemo.example/auth/sso/open?attempt=$attempt"))
        }
        // Stands in for the browser page of open_url: given the attempt and an email, it signs that
        // user in and answers with the handoff the browser sends back to the app.
        route("GET", "/auth/sso/open", signedIn = false) { call ->
            val attempt = ssoAttempts[call.query["attempt"]] ?: return@route fail(404, "Unknown sign-in attempt")
            val email = call.query["email"].orEmpty()
            val user = users.firstOrNull { it.email == email } ?: createUser(email, null, null, "lazyingart")
            val handoff = randomKey()
            attempt.put("handoff", handoff).put("user", user.id)
            StubReply(302, ByteArray(0), location = "aimemo://auth/complete#handoff=$handoff")
        }
        route("POST", "/auth/sso/complete", signedIn = false) { call ->
            val body = call.json()
            val attempt = ssoAttempts[body.optString("attempt_id")]
            if (attempt == null || attempt.optString("completion_key") != body.optString("completion_key") ||
                attempt.optString("handoff") != body.optString("handoff")
            ) return@route fail(400, "Sign-in was not completed. Please try again.")
            ssoAttempts.remove(body.getString("attempt_id"))
            ok(session(users.first { it.id == attempt.getString("user") }))
        }
        route("POST", "/auth/sso/logout") { call -> sessions.remove(call.token); ok() }
        route("GET", "/account/export") { call ->
            val user = call.user!!
            ok(JSONObject().put("exported_at", java.time.OffsetDateTime.now().toString()).put("user", user.json())
                .put("subscription", JSONObject().put("tier", "free").put("status", "none"))
                .put("memos", JSONArray(memos.of(user))).put("messages", JSONArray(chat.of(user))))
        }
        route("POST", "/account/delete") { call ->
            users.remove(call.user)
            sessions.values.removeAll { it == call.user }
            ok()
        }
    }

    val memos = StubMemos(this)
    val chat = StubChat(this, memos)
    val link = StubAccountLink(this)
    val billing = StubBilling(this, chat, link)
    val ai = StubAIPreferences(this)

    fun start(): StubBackend {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        this.server = server
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body = exchange.requestBody.readBytes()
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val reply = synchronized(this) {
            val token = headers["authorization"]?.removePrefix("Bearer ")
            val path = exchange.requestURI.path
            log += "${exchange.requestMethod} $path" + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
            val call = StubCall(exchange.requestMethod, path, query, body, headers, token?.let(sessions::get), token)
            val handler = routes["${exchange.requestMethod} $path"]
                ?.takeUnless { "${exchange.requestMethod} $path" in unavailable } ?: { fail(503, "maintenance") }
            runCatching { if (routes.containsKey("${exchange.requestMethod} $path")) handler(call) else fail(404, "Not found") }
                .getOrElse { fail(500, it.toString()) }
        }
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }
}
