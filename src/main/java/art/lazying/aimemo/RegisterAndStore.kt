/*
 * Creates an account with email, password and display name, stores the returned session, and
 * publishes its token and user to Compose state, with loading set while the call runs.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun registerAndStore(
    repo: AuthRepository,
    email: String,
    password: String,
    displayName: String,
    tokenStore: TokenStore,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    token: MutableState<String?>,
    user: MutableState<User?>
) {
    loading.value = true
    error.value = null
    try {
        val auth = repo.register(email, password, displayName)
        tokenStore.saveSession(auth)
        token.value = auth.accessToken
        user.value = auth.user
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure without a message falls back to the same text that sign-in uses.
        error.value = e.message ?: "Sign-in failed. Please retry."
    } finally {
        loading.value = false
    }
}
