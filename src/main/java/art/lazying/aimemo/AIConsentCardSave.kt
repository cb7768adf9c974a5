/*
 * Sends a consent change to the server and passes the reply to acceptAIConsentResult to update the
 * states. A failure becomes a user-facing error string, not an exception. The caller is expected
 * to set busy before calling, since this only clears it.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun aiConsentCardSave(
    api: MemoApi,
    allowed: MutableState<Boolean>,
    prefs: SharedPreferences,
    onChanged: (Boolean) -> Unit,
    error: MutableState<String>,
    loaded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // Requests the opposite of the current consent state.
        val body = JSONObject()
            .put("allowed", !allowed.value)
            .put("version", "2026-09-05")
            .put(
                "routing_version",
                "2026-10-25",
            )
        val result = api.request("/api/consent", body)
        // Hands the raw reply, with the prefs, callback and states, to acceptAIConsentResult to
        // apply.
        acceptAIConsentResult(prefs, onChanged, allowed, error, loaded, result)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = memoErrorMessage(
            e,
            "Could not confirm this permission change. Reload to check it.",
        )
    } finally {
        // Runs on success, failure and cancellation alike, so busy never stays true after a call.
        busy.value = false
    }
}
