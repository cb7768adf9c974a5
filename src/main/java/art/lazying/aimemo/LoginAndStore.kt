/*
 * Signs in with email and password, persists the returned session, then publishes its token and
 * user to Compose state, tracking loading and any error message.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun loginAndStore(
    repo: AuthRepository,
    email: String,
    password: String,
    tokenStore: TokenStore,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    token: MutableState<String?>,
    user: MutableState<User?>
) {
    loading.value = true
    error.value = null
    try {
        val auth = repo.login(email, password)
        tokenStore.saveSession(auth)
        token.value = auth.accessToken
        user.value = auth.user
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not shown as a sign-in error; finally still clears loading.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Sign-in failed. Please retry."
    } finally {
        loading.value = false
    }
}
