/*
 * Exchanges the picked Google ID token through the repository, turns the result into
 * reauthentication proof and starts linking, but only while the ticket is still current. Shared
 * busy and message state change only while the ticket owns the operation, so a superseded attempt
 * leaves a newer attempt's UI alone.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import java.util.concurrent.CancellationException

/**
 * Re-authenticates with the Google account that was just picked and, while the ticket is still current,
 * starts linking it to the signed-in account.
 */
internal suspend fun googleLinkLauncher(
    repo: AuthRepository,
    idToken: String,
    account: GoogleSignInAccount,
    linkReauthentication: SharedAccountReauthentication,
    ticket: SharedReauthenticationTicket,
    accountLink: SharedAccountLink,
    openLinkBrowser: (String) -> Unit,
    reauthenticationBusy: MutableState<Boolean>,
    reauthenticationMessage: MutableState<String?>
) {
    val differentAccountMessage = "That sign-in belongs to a different AiMemo account. Your current account stays signed in. Use its original login method."
    try {
        val link = repo.oauthGoogle(
            idToken = idToken,
            emailHint = account.email,
            fallbackName = account.displayName
        )
        if (linkReauthentication.current(ticket)) {
            val linkResponse = linkReauthentication.proof(ticket, link)
            reauthenticationBusy.value = false
            accountLink.start(linkResponse, openLinkBrowser)
        }
    } catch (cancelled: CancellationException) {
        // Coroutine cancellation is rethrown so it is not reported as a verification failure.
        throw cancelled
    } catch (exc: Exception) {
        if (linkReauthentication.ownsOperation(ticket)) {
            // Only the exact different-account text passes through; any other error shows the
            // generic message.
            reauthenticationMessage.value =
                if (exc.message == differentAccountMessage) differentAccountMessage else "Could not verify this account. Your current session is unchanged. Try again with its original login method."
        }
    } finally {
        // Runs after success, a stale ticket, failure or cancellation, clearing busy whenever this
        // attempt still owns the operation.
        if (linkReauthentication.ownsOperation(ticket)) {
            reauthenticationBusy.value = false
        }
    }
}
