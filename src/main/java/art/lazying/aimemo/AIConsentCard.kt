package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Keeps the backend's answer about AI processing on the device and shows it. */
internal fun acceptAIConsentResult(
    prefs: SharedPreferences,
    onChanged: (Boolean) -> Unit,
    allowed: MutableState<Boolean>,
    error: MutableState<String>,
    loaded: MutableState<Boolean>,
    result: JSONObject,
) {
    val value = result.getBoolean("allowed")
    prefs.edit().putBoolean("ai_allowed", value).apply()
    allowed.value = value
    loaded.value = true
    error.value = ""
    onChanged(value)
}

/** The AI and speech processing permission of the account, read and changed on the backend. */
@Composable
internal fun AIConsentCard(token: String, prefs: SharedPreferences, onChanged: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember(token) { MemoApi(context, token) }
    DisposableEffect(api) { AIConsentCardOnDispose(api) }
    val allowed = remember { mutableStateOf(prefs.getBoolean("ai_allowed", false)) }
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(api, reload.value) {
        try {
            acceptAIConsentResult(prefs, onChanged, allowed, error, loaded, api.request("/api/consent"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = "Could not load permission. Reload to check it."
        }
    }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(uiText("AI and speech processing"), style = MaterialTheme.typography.titleMedium)
            Text(uiText(if (allowed.value) "Allowed" else "Off"), color = AppMuted)
            Text(
                uiText("When you send, AiMemo shares your messages, selected attachments and their contents, conversation history and relevant memos with the AI providers saved for your account. Cloud options include DeepSeek and OpenAI, including image processing where supported. DeepSeek is used only after you explicitly save AI choices. Local server processing runs on LazyingArt's server, not on your device. There is no silent local fallback. Selecting files only saves a local draft; AI processing starts when you send. Recordings go to LazyingArt's speech server for transcription. Voice-message transcripts follow the same AI routing; dictation waits for you to review and send. AI can make mistakes; review saved changes."),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                uiText("Manual memos work without AI. Turning this off prevents new jobs; requests already sent may finish. It does not erase history."),
                style = MaterialTheme.typography.bodySmall,
            )
            if (error.value.isNotBlank()) {
                Text(uiNotice(error.value), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = ReloadAction(reload)) { Text(uiText("Reload permission")) }
            }
            val save: () -> Unit = {
                busy.value = true
                scope.launch { aiConsentCardSave(api, allowed, prefs, onChanged, error, loaded, busy) }
            }
            if (allowed.value) {
                OutlinedButton(onClick = save, enabled = loaded.value && !busy.value) { Text(uiText("Turn off AI processing")) }
            } else {
                Button(onClick = save, enabled = loaded.value && !busy.value) { Text(uiText("Allow AI and speech processing")) }
            }
        }
    }
}
