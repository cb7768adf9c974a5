/*
 * Exchanges a Google ID token, with the account's email and display name, for a backend session,
 * saves it and publishes its access token and user through the given Compose state holders.
 * Loading is raised for the whole call and any earlier error is cleared first.
 */
package art.lazying.aimemo

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.CancellationException

internal suspend fun googleSignInEffect(
    repository: AuthRepository,
    idToken: String,
    account: GoogleSignInAccount,
    tokenStore: TokenStore,
    loadingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    tokenDelegate: MutableState<String?>,
    userDelegate: MutableState<User?>
) {
    var loading by loadingDelegate
    var error by errorDelegate
    var token by tokenDelegate
    var user by userDelegate
    loading = true
    error = null
    try {
        val session = repository.oauthGoogle(
            idToken,
            account.email,
            account.displayName
        )
        // The session is saved before the in-memory state changes, so a failing save leaves token
        // and user untouched and reports an error.
        tokenStore.saveSession(session)
        token = session.accessToken
        user = session.user
    } catch (caught: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw caught
    } catch (caught: Exception) {
        Log.e("AiMemoAuth", "Google OAuth backend failed", caught)
        error = caught.message ?: "Sign-in failed. Please retry."
    } finally {
        // Runs on success, failure and cancellation, so loading does not stay set once the call
        // ends.
        loading = false
    }
}
