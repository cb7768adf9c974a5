/*
 * Stand-in for the AiMemo backend's LazyingArt login linking (see StubBackend.kt), with a stand-in
 * for the LazyingArt browser page: given the attempt and the login's email, it answers with the
 * handoff that the browser hands back to the app. Links are kept in memory.
 */
package art.lazying.aimemo.stub

import java.util.UUID
import org.json.JSONObject

class StubAccountLink(private val backend: StubBackend) {
    /** LazyingArt login (email) to the id of the AiMemo user it is linked to. */
    val links = mutableMapOf<String, String>()
    private val attempts = mutableMapOf<String, JSONObject>()
    /** Per user, the session tokens that must sign in again before linking. */
    private val stale = mutableMapOf<String, Set<String>>()

    fun linked(user: StubUser) = user.id in links.values

    /** Sessions of [user] open now must confirm the account's original login method before linking. */
    fun requireReauthentication(user: StubUser) {
        stale[user.id] = backend.sessions.filterValues { it == user }.keys.toSet()
    }

    private fun mustReauthenticate(user: StubUser, token: String?) = token in stale[user.id].orEmpty()

    init {
        backend.route("GET", "/auth/maplecrest/status") { call ->
            val user = call.user!!
            ok(JSONObject().put("account_id", user.id).put("enabled", true).put("linked", linked(user))
                .put("reauthentication_required", mustReauthenticate(user, call.token)).put("login_provider", user.provider)
                .put("can_disconnect", false))
        }
        backend.route("POST", "/auth/maplecrest/start") { call ->
            val user = call.user!!
            val body = call.json()
            when {
                body.optString("mode") != "link" || !body.optString("completion_key").matches(Regex("[A-Za-z0-9_-]{43}")) ->
                    fail(400, "Invalid link request.")
                mustReauthenticate(user, call.token) -> fail(403, "Confirm this account with its original login method first.")
                linked(user) -> fail(409, "This account is already linked.")
                else -> {
                    val id = UUID.randomUUID().toString()
                    attempts[id] = JSONObject().put("user", user.id).put("completion_key", body.getString("completion_key"))
                    ok(JSONObject().put("attempt_id", id).put("open_url", "https://auth.maplecrest.example/auth/maplecrest/open?attempt=$id"))
                }
            }
        }
        // Stands in for the LazyingArt browser page of open_url: the login given by email signs in
        // and the page answers with the handoff for the app.
        backend.route("GET", "/auth/maplecrest/open", signedIn = false) { call ->
            val attempt = attempts[call.query["attempt"]] ?: return@route fail(404, "Unknown link attempt")
            val handoff = backend.randomKey()
            attempt.put("login", call.query["email"].orEmpty()).put("handoff", handoff)
            StubReply(302, ByteArray(0), location = "aimemo://auth/complete#handoff=$handoff")
        }
        backend.route("POST", "/auth/maplecrest/complete") { call ->
            val user = call.user!!
            val body = call.json()
            val attempt = attempts[body.optString("attempt_id")]
            if (attempt == null || attempt.getString("user") != user.id || attempt.optString("handoff").isEmpty() ||
                attempt.getString("completion_key") != body.optString("completion_key") || attempt.getString("handoff") != body.optString("handoff")
            ) return@route fail(400, "Linking was not completed.")
            attempts.remove(body.getString("attempt_id"))
            val login = attempt.getString("login")
            val opens = links[login] ?: backend.users.firstOrNull { it.email == login && it.provider == "lazyingart" }?.id
            if (opens != null && opens != user.id) return@route fail(409, "This LazyingArt login already opens a different account.")
            links[login] = user.id
            ok(JSONObject().put("status", "complete").put("linked", true).put("user", JSONObject().put("id", user.id)))
        }
    }
}
