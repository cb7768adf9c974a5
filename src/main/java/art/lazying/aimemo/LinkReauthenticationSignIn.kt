/*
 * Checks the signed-in user's password by logging in again. If the ticket is still current, the
 * resulting session becomes a proof that starts account linking in the browser. The returned
 * session is not saved or published here. A failure sets a message and opens a new ticket, but
 * only while this ticket still owns the pending reauthentication.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Verify ownership without mutating the signed-in session. On success the proof
 * is handed to the account link; on failure a fresh reauthentication ticket is issued.
 */
internal suspend fun linkReauthenticationSignIn(
    repository: AuthRepository,
    password: String,
    linkReauthentication: SharedAccountReauthentication,
    ticket: SharedReauthenticationTicket,
    accountLink: SharedAccountLink,
    openLinkBrowser: (String) -> Unit,
    userDelegate: MutableState<User?>,
    emailReauthenticationDelegate: MutableState<SharedReauthenticationTicket?>,
    reauthenticationBusyDelegate: MutableState<Boolean>,
    reauthenticationMessageDelegate: MutableState<String?>
) {
    try {
        // A missing user yields an empty email, which is still passed to login.
        val session = repository.login(userDelegate.value?.email.orEmpty(), password)
        // A ticket that is no longer current drops the result with no state change.
        if (linkReauthentication.current(ticket)) {
            val browserTicket = linkReauthentication.proof(ticket, session)
            emailReauthenticationDelegate.value = null
            reauthenticationBusyDelegate.value = false
            accountLink.start(browserTicket, openLinkBrowser)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (cause: Exception) {
        // Failures from a stale ticket are ignored so they cannot overwrite a newer attempt's
        // state.
        if (emailReauthenticationDelegate.value != ticket ||
            !linkReauthentication.ownsOperation(ticket)
        ) return
        reauthenticationMessageDelegate.value = if (cause.message == "That sign-in belongs to a different AiMemo account. Your current account stays signed in. Use its original login method.") {
            "That sign-in belongs to a different AiMemo account. Your current account stays signed in. Use its original login method."
        } else {
            "Could not verify this account. Your current session is unchanged. Try again with its original login method."
        }
        // A fresh ticket replaces the failed one, so a retry is checked against new ownership.
        emailReauthenticationDelegate.value = linkReauthentication.begin()
        reauthenticationBusyDelegate.value = false
    } finally {
        // Only the owning ticket clears the busy flag, which leaves a newer attempt's busy state
        // alone.
        if (linkReauthentication.ownsOperation(ticket)) {
            reauthenticationBusyDelegate.value = false
        }
    }
}
