/*
 * Starts a browser-based sign-in: makes a random completion key, asks the server to open an
 * attempt, checks the returned address, stores the attempt and key, then opens the address with a
 * view intent. Any failure clears the stored attempt.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun sharedSignIn(
    tokenStore: TokenStore,
    sharedHandoff: MutableState<String?>,
    repo: AuthRepository,
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    sharedAttempt: MutableState<String?>
) {
    loading.value = true
    error.value = null
    // Captured before the request so that a session change during it can be detected below.
    val previousToken = tokenStore.loadToken()
    sharedHandoff.value = null
    try {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // 32 random bytes become a 43-character URL-safe key with no padding.
        val key = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val started = JSONObject()
            .put("mode", "login")
            .put("platform", "android")
            .put("completion_key", key)
        val response = repo.requestJson("/auth/sso/start", started)
        val url = Uri.parse(response.getString("open_url"))
        if (url.scheme != "https" || url.host != "aimemo.example" || url.path != "/auth/sso/open") {
            // This is Kotlin's error(), not the state parameter; its IllegalStateException is
            // caught below, and its message becomes the shown error.
            error("Invalid sign-in address")
        }
        // The session changed while the request was running; drop this attempt.
        if (tokenStore.loadToken() != previousToken) {
            return
        }
        tokenStore.saveSharedLogin(response.getString("attempt_id"), key)
        sharedAttempt.value = response.getString("attempt_id")
        context.startActivity(Intent(Intent.ACTION_VIEW, url))
    } catch (caught: CancellationException) {
        throw caught
    } catch (caught: Exception) {
        tokenStore.clearSharedLogin()
        sharedAttempt.value = null
        error.value = caught.message ?: "Sign-in failed. Please retry."
    } finally {
        // A recorded attempt means the browser step is still pending, so loading is left on.
        if (sharedAttempt.value == null) {
            loading.value = false
        }
    }
}
