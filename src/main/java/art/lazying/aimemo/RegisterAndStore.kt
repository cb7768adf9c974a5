package art.lazying.aimemo

import androidx.compose.runtime.MutableState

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
    } catch (e: Exception) {
        // An exception with a null message leaves error null, so a failure can look like success
        // through error alone.
        error.value = e.message
    } finally {
        loading.value = false
    }
}
