/*
 * Ties a reauthentication to the link session present when it starts. begin must come before
 * proof. proof accepts a sign-in only for the same pending ticket, an unchanged session and the
 * same account, within five minutes, and returns a SharedLinkProof carrying the new access token.
 */
package art.lazying.aimemo

import java.util.UUID

internal class SharedAccountReauthentication(
    private val storage: SharedAccountLinkStorage,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var pending: SharedReauthenticationTicket? = null
    /**
     * Outlives pending: once proof clears pending, ownsOperation can still match while current
     * fails.
     */
    private var generation: String? = null

    // Captures the caller's exact session before the sign-in flow starts.
    fun begin(): SharedReauthenticationTicket {
        val session = checkNotNull(storage.linkSession()) { LINK_VERIFY_FAILED }
        return SharedReauthenticationTicket(UUID.randomUUID().toString(), session, now()).also {
            pending = it
            generation = it.id
        }
    }

    fun ownsOperation(ticket: SharedReauthenticationTicket) =
        generation == ticket.id && storage.linkSession() == ticket.session

    fun expired(ticket: SharedReauthenticationTicket) =
        ticket.created > now() || now() - ticket.created >= 300_000L

    fun current(ticket: SharedReauthenticationTicket) =
        pending == ticket && ownsOperation(ticket) && !expired(ticket)

    fun cancel() {
        pending = null
        generation = null
    }

    // Consumes the pending ticket before validation so a failed attempt cannot reuse it.
    fun proof(ticket: SharedReauthenticationTicket, response: AuthResponse): SharedLinkProof {
        check(current(ticket)) { LINK_VERIFY_FAILED }
        pending = null
        check(response.user.id == ticket.session.accountId) { LINK_WRONG_ACCOUNT }
        check(response.accessToken.isNotBlank()) { LINK_VERIFY_FAILED }
        return SharedLinkProof(ticket.session, response.accessToken, now())
    }
}
