/*
 * Talks to the backend over HttpURLConnection. backendExchange sends raw bytes and returns the
 * status, content type and body. requestJson, built on top of it, turns non-2xx replies into
 * HttpFailure, with a flag for whether the reply rejects the session, and parses success bodies as
 * JSON. Each sign-in call posts a JSON body and turns the reply into an AuthResponse of access
 * token and user; a reply missing a required field throws.
 */
package art.lazying.aimemo

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** One answer of the backend: its status, content type and body. */
internal class BackendReply(val status: Int, val contentType: String?, val body: ByteArray) {
    /**
     * Decoded as UTF-8 again on every read.
     */
    val text get() = body.toString(Charsets.UTF_8)

    /** The server's "error" text, or a generic one with the status when the body has none. */
    val error: String
        get() = runCatching { JSONObject(text).getString("error") }.getOrNull()
            ?: "Request failed ($status)"
}

/**
 * Sends one request to the backend at R.string.api_base_url, off the main thread: a GET without a
 * body, a POST of the body otherwise.
 */
internal suspend fun backendExchange(
    context: Context,
    path: String,
    body: ByteArray? = null,
    contentType: String = "application/json; charset=utf-8",
    bearer: String? = null,
): BackendReply = withContext(Dispatchers.IO) {
    val connection = URL(context.getString(R.string.api_base_url) + path).openConnection() as HttpURLConnection
    try {
        // Connecting may take up to 15 s and each read up to 60 s, so a slow body can stretch a
        // call well past a minute.
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // A body is what makes the request a POST; a null body leaves the default GET.
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body) }
        }
        val status = connection.responseCode
        // Statuses of 400 and above are read from the error stream. That stream can be null, and
        // then the body is empty.
        val stream = if (status < 400) connection.inputStream else connection.errorStream
        BackendReply(status, connection.contentType, stream?.use { it.readBytes() } ?: ByteArray(0))
    } finally {
        // Runs even when connecting or reading throws, so the connection is always released.
        connection.disconnect()
    }
}

/**
 * A JSON null and a missing key both give null, where getString would throw.
 */
private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * access_token, user, user.id and user.provider are required and throw JSONException when absent.
 * email and display_name may be null.
 */
internal fun authResponse(json: JSONObject): AuthResponse {
    val user = json.getJSONObject("user")
    return AuthResponse(
        json.getString("access_token"),
        User(user.getString("id"), user.text("email"), user.text("display_name"), user.getString("provider")),
    )
}

/** The sign-in and account calls, made before or beside a session. */
class AuthRepository(private val context: Context) {
    suspend fun requestJson(path: String, body: JSONObject? = null, bearer: String? = null): JSONObject {
        val reply = backendExchange(context, path, body?.toString()?.toByteArray(), bearer = bearer)
        // Only 2xx counts as success. Anything else throws with the server's error text and the
        // session-rejection flag.
        if (reply.status !in 200..299) {
            throw HttpFailure(
                reply.status,
                reply.error,
                invalidSession = authoritativeSessionRejection(reply.status, reply.contentType, reply.text),
            )
        }
        // A success body that is not a JSON object throws JSONException.
        return JSONObject(reply.text)
    }

    suspend fun login(email: String, password: String) =
        authResponse(requestJson("/auth/login", JSONObject().put("email", email).put("password", password)))

    suspend fun register(email: String, password: String, displayName: String) = authResponse(
        requestJson(
            "/auth/register",
            JSONObject().put("email", email).put("password", password).put("display_name", displayName),
        )
    )

    /**
     * A null hint or name is left out of the body, because org.json's put with a null value
     * removes the key.
     */
    suspend fun oauthGoogle(idToken: String, emailHint: String?, fallbackName: String?) = authResponse(
        requestJson(
            "/auth/google",
            JSONObject().put("id_token", idToken).put("email_hint", emailHint).put("fallback_name", fallbackName),
        )
    )

    /** Checks a saved session with the backend, which answers with the session it accepts. */
    suspend fun session(token: String) = authResponse(requestJson("/auth/session", bearer = token))

    /** Finishes a LazyingArt sign-in that the browser handed back. */
    suspend fun completeSharedLogin(attempt: PendingSharedLogin, handoff: String) = authResponse(
        requestJson(
            "/auth/sso/complete",
            JSONObject().put("attempt_id", attempt.attemptId)
                .put("completion_key", attempt.completionKey)
                .put("handoff", handoff),
        )
    )

    /**
     * Sends an empty object, so the call is a POST.
     */
    suspend fun deleteAccount(token: String) = requestJson("/account/delete", JSONObject(), token)

    /**
     * The reply is returned as JSON text indented by two spaces.
     */
    suspend fun exportAccount(token: String): String = requestJson("/account/export", bearer = token).toString(2)
}
