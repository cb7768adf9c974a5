/*
 * Links a second login to the signed-in account. start stores an attempt with a random completion
 * key, asks the server for a browser URL and opens it; complete later sends the browser handoff
 * back and confirms the link. A stored attempt counts only while its session, freshness and
 * generation all still match, so a cancel, an expiry or a session change makes in-flight results
 * get dropped. refreshStatus fetches link status and uses a counter to discard stale replies.
 * restore and checkExpiry reconcile state with storage, and every change goes through update.
 */
package art.lazying.aimemo

import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * refreshStatus clears the shown message only when it equals this text, so other messages survive
 * a successful refresh.
 */
private const val UNAVAILABLE = "Login link status unavailable. Refresh to try again."

internal class SharedAccountLink(
    private val storage: SharedAccountLinkStorage,
    private val request: suspend (String, JSONObject?, String?) -> JSONObject,
    private val changed: (SharedAccountLinkState) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Request counter. refreshStatus applies a reply only if no restore, cancel, complete or newer
     * refresh has bumped it since the request began.
     */
    private var statusRequest = 0L
    /**
     * Generation of the attempt whose completion is in flight, so a repeated handoff for the same
     * attempt is ignored.
     */
    private var completing: String? = null
    /**
     * Session seen by the last restore; starts null, so a first restore with no session resets
     * nothing.
     */
    private var observedSession: SharedLinkSession? = null
    var state = SharedAccountLinkState()
        private set

    /**
     * All state changes pass through here, so the changed listener sees each new value.
     */
    private fun update(value: SharedAccountLinkState) {
        state = value
        changed(value)
    }

    /**
     * True only while storage still holds the same session, the attempt is fresh at the current
     * time and the stored attempt has the same generation.
     */
    private fun current(attempt: SharedLinkAttempt) =
        storage.linkSession() == attempt.session &&
            sharedLoginAttemptFresh(attempt.created, now()) &&
            storage.loadAccountLink()?.generation == attempt.generation

    fun restore() {
        val session = storage.linkSession()
        // A changed session discards all state and invalidates any status request still in flight.
        if (session != observedSession) {
            observedSession = session
            statusRequest += 1
            update(SharedAccountLinkState())
        }
        val attempt = storage.loadAccountLink() ?: return
        // An attempt without an attempt id never got past the start request, so it is treated like
        // an expired one and cleared.
        if (current(attempt) && attempt.attemptId != null) {
            update(state.copy(pending = true, busy = false))
        } else {
            storage.clearAccountLink(attempt.generation)
            update(state.copy(pending = false, busy = false, message = "Linking expired. Your AiMemo account is unchanged. Start again when ready."))
        }
    }

    /**
     * Only acts while pending; a missing or no longer current attempt ends the pending state with
     * the expiry message.
     */
    fun checkExpiry() {
        val attempt = storage.loadAccountLink()
        if (state.pending && (attempt == null || !current(attempt))) {
            attempt?.let { storage.clearAccountLink(it.generation) }
            update(state.copy(pending = false, busy = false, message = "Linking expired. Your AiMemo account is unchanged. Start again when ready."))
        }
    }

    suspend fun refreshStatus() {
        val session = storage.linkSession() ?: return
        // Each refresh takes a new counter value; if a second refresh starts before the first
        // returns, the first reply is dropped.
        val generation = ++statusRequest
        try {
            val response = request("/auth/maplecrest/status", null, session.bearer)
            if (generation == statusRequest && storage.linkSession() == session) {
                update(
                    state.copy(
                        status = SharedAccountLinkStatus.from(response, session.accountId),
                        message = state.message.takeIf { it != UNAVAILABLE },
                    ),
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the general catch.
            throw error
        } catch (_: Exception) {
            if (generation == statusRequest && storage.linkSession() == session) {
                update(state.copy(status = null, message = UNAVAILABLE))
            }
        }
    }

    suspend fun start(proof: SharedLinkProof? = null, openBrowser: (String) -> Unit) {
        // Refuses while an attempt is pending or busy, while status is unknown or disabled, or
        // once the account is linked.
        if (state.pending || state.busy || state.status?.enabled != true || state.status?.linked == true) return
        val session = storage.linkSession() ?: return
        // A supplied proof must be valid for this session now; otherwise nothing is stored and
        // state keeps its flags.
        if (proof != null && !proof.validFor(session, now())) {
            update(state.copy(message = "Could not verify this account. Your current session is unchanged. Try again with its original login method."))
            return
        }
        // When the server has asked for reauthentication, starting requires a proof.
        if (state.status?.reauthenticationRequired == true && proof == null) {
            update(state.copy(message = "Verify this account here with its original sign-in method to continue linking. Your current session stays signed in."))
            return
        }
        // 32 random bytes encode without padding to a 43-character URL-safe completion key.
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        val attempt = SharedLinkAttempt(
            generation = UUID.randomUUID().toString(),
            session = session,
            completionKey = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes),
            created = now(),
        )
        // Set only after the first save returns, so the catch can tell a failed save from a later
        // failure.
        var committed = false
        try {
            storage.saveAccountLink(attempt)
            committed = true
            update(state.copy(pending = true, busy = true, message = null))
            val body = JSONObject()
                .put("mode", "link")
                .put("platform", "android")
                .put("completion_key", attempt.completionKey)
            // A proof's bearer, when given, is sent instead of the session's.
            val response = request("/auth/maplecrest/start", body, proof?.bearer ?: session.bearer)
            // Returns silently when the attempt was cancelled, expired or replaced during the
            // request.
            if (!current(attempt)) return
            val attemptId = response.getString("attempt_id")
            // Rejects an attempt id that is not a UUID by throwing, which lands in the cleanup
            // catch.
            UUID.fromString(attemptId)
            val openUrl = response.getString("open_url")
            val uri = URI(openUrl)
            // The browser URL must be plain https on the expected host and path, with no user
            // info, explicit port or fragment, or the attempt is cleared.
            require(
                uri.scheme == "https" &&
                    uri.host == "auth.maplecrest.example" &&
                    uri.path == "/auth/maplecrest/open" &&
                    uri.userInfo == null &&
                    uri.port == -1 &&
                    uri.fragment == null,
            )
            // Re-saved with its attempt id; restore and complete treat an attempt without one as
            // unusable.
            storage.saveAccountLink(attempt.copy(attemptId = attemptId))
            update(state.copy(busy = false, message = "Finish linking in your browser, then return to AiMemo."))
            openBrowser(openUrl)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Clean up when the attempt is still current, or when saving it failed before anything was stored.
            if (current(attempt) || (!committed && storage.linkSession() == session && storage.loadAccountLink() == null)) {
                storage.clearAccountLink(attempt.generation)
                // Reauthentication is detected from the error text and recorded in status, so the
                // next start without a proof stops at the reauthentication check.
                val reauth = error.message?.contains("original login method", ignoreCase = true) == true
                update(
                    state.copy(
                        status = if (reauth) state.status?.copy(reauthenticationRequired = true) else state.status,
                        pending = false,
                        busy = false,
                        message = if (reauth) "Verify this account here with its original sign-in method to continue linking. Your current session stays signed in." else "Could not verify linking. Refresh link status before trying again. Your AiMemo session is unchanged.",
                    ),
                )
            }
        }
    }

    /**
     * Clears any stored attempt, current or not, and bumps the counter so a pending status reply
     * is dropped; in-flight start or complete calls then find their attempt not current.
     */
    fun cancel() {
        storage.loadAccountLink()?.let { storage.clearAccountLink(it.generation) }
        statusRequest += 1
        update(state.copy(pending = false, busy = false, message = "Linking cancelled on this device. If the request already reached the server, refresh link status to check the outcome."))
    }

    suspend fun complete(handoff: String) {
        val attempt = storage.loadAccountLink() ?: return
        // Ignores a handoff when no current attempt with an id exists or this attempt is already
        // completing.
        if (!current(attempt) || attempt.attemptId == null || completing == attempt.generation) return
        // A valid handoff is exactly 43 URL-safe base64 characters, the same length as the
        // completion key.
        if (!handoff.matches(Regex("[A-Za-z0-9_-]{43}"))) return
        completing = attempt.generation
        update(state.copy(busy = true))
        try {
            val body = JSONObject()
                .put("attempt_id", attempt.attemptId)
                .put("completion_key", attempt.completionKey)
                .put("handoff", handoff)
            val response = request("/auth/maplecrest/complete", body, attempt.session.bearer)
            if (!current(attempt)) return
            // Accepted only if no access token is returned, status is "complete", linked is
            // boolean true and the user id equals the session's account; otherwise the catch
            // reports failure and keeps the attempt.
            require(
                !response.has("access_token") &&
                    response.optString("status") == "complete" &&
                    response.opt("linked") == true &&
                    response.optJSONObject("user")?.optString("id") == attempt.session.accountId,
            )
            storage.clearAccountLink(attempt.generation)
            // Invalidates any earlier status reply so it cannot undo linked = true before the
            // fresh refresh below.
            statusRequest += 1
            update(
                state.copy(
                    status = state.status?.copy(linked = true),
                    pending = false,
                    busy = false,
                    message = "LazyingArt login linked. Your AiMemo account and plan are unchanged.",
                ),
            )
            refreshStatus()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Errors for an attempt that is no longer current change nothing.
            if (!current(attempt)) return
            val alreadyLinked = error.message.amountAlreadyLinked()
            // A conflict ends the attempt; any other error keeps it pending so the same attempt
            // can still be completed.
            if (alreadyLinked) storage.clearAccountLink(attempt.generation)
            update(
                state.copy(
                    pending = !alreadyLinked,
                    busy = false,
                    message = if (alreadyLinked) "This login already opens a separate account. Both accounts stay unchanged. Sign in to the main account you want to keep first. Nothing is merged or transferred." else "Could not verify linking. Refresh link status before trying again. Your AiMemo session is unchanged.",
                ),
            )
        } finally {
            // Releases the marker only if it still belongs to this attempt.
            if (completing == attempt.generation) {
                completing = null
            }
        }
    }
}

/**
 * True when the message contains "already linked" or "already opens a different", ignoring case; a
 * null message gives false.
 */
private fun String?.amountAlreadyLinked(): Boolean {
    return this?.let { it.contains("already linked", ignoreCase = true) || it.contains("already opens a different", ignoreCase = true) } == true
}
