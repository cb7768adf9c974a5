package art.lazying.aimemo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@Composable
private fun Choice(label: String, selected: Boolean, enabled: Boolean, radio: Boolean, onClick: () -> Unit) {
    val modifier = if (radio) {
        Modifier.selectable(selected, enabled, Role.RadioButton, onClick)
    } else {
        Modifier.toggleable(selected, enabled, Role.Checkbox) { onClick() }
    }
    Row(modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (radio) RadioButton(selected, null, enabled = enabled) else Checkbox(selected, null, enabled = enabled)
        Text(label, Modifier.padding(start = 8.dp))
    }
}

/**
 * The account's AI routing: a primary provider, fallbacks in order and a model where one can be
 * chosen. Providers, models and their availability come from the backend; a choice is saved only
 * when AIPreferences.canSave allows it.
 */
@Composable
internal fun AIProvidersCard(token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember(token) { MemoApi(context, token) }
    DisposableEffect(api) { onDispose { api.close() } }
    val loaded = remember { mutableStateOf<AIPreferences?>(null) }
    val choice = remember { mutableStateOf<AISelection?>(null) }
    val notice = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(api, reload.value) {
        try {
            val preferences = AIPreferences.from(api.request("/api/ai/preferences"))
            loaded.value = preferences
            choice.value = preferences.selection
            notice.value = ""
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            notice.value = "Could not load AI providers. Your saved choices have not changed."
        }
    }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(uiText("AI providers"), style = MaterialTheme.typography.titleMedium)
            Text(uiText("Choose a primary provider and optional fallbacks. Models and availability come from the server."), style = MaterialTheme.typography.bodySmall)
            val preferences = loaded.value
            val selection = choice.value
            if (preferences != null && selection != null) {
                val providers = preferences.providers.sortedBy { AI_PROVIDER_ORDER.indexOf(it.id).let { index -> if (index < 0) Int.MAX_VALUE else index } }
                fun label(id: String) = providers.firstOrNull { it.id == id }?.label ?: uiText("Unknown AI provider")
                if (preferences.disclosureVersion != AI_PREFERENCE_DISCLOSURE) {
                    Text(uiText("This server requires a newer disclosure. Update AiMemo before changing providers."), color = MaterialTheme.colorScheme.error)
                }
                if (!preferences.accepted) {
                    Text(uiText("Review and save to confirm these choices. Until then, your existing processing permission applies; DeepSeek is not used."), style = MaterialTheme.typography.bodySmall)
                }
                Text(uiText("Saved primary: %1\$s", label(preferences.selection.provider)), style = MaterialTheme.typography.labelMedium)
                Text(uiText("Primary"), style = MaterialTheme.typography.titleSmall)
                providers.forEach { provider ->
                    Choice(provider.label, selection.provider == provider.id, provider.selectable && !busy.value, radio = true) {
                        choice.value = selection.copy(provider = provider.id, fallbacks = selection.fallbacks - provider.id)
                    }
                    when {
                        provider.id == "aginti" -> Text(uiText("AgInTi is not qualified for use. Choose another provider."), style = MaterialTheme.typography.bodySmall)
                        !provider.available && provider.reason.isNotBlank() -> Text(provider.reason, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Text(uiText("Fallbacks"), style = MaterialTheme.typography.titleSmall)
                Text(uiText("Fallbacks are tried in this order if the primary is unavailable, not chosen by message content. Uncheck a provider to remove it. Only these choices are used; there is no silent local fallback."), style = MaterialTheme.typography.bodySmall)
                providers.filter { it.id != selection.provider && it.selectable }.forEach { provider ->
                    val position = selection.fallbacks.indexOf(provider.id)
                    Choice(
                        if (position < 0) provider.label else "${provider.label} - ${uiText("Fallback %1\$s", position + 1)}",
                        position >= 0,
                        !busy.value,
                        radio = false,
                    ) {
                        choice.value = selection.copy(fallbacks = if (position < 0) selection.fallbacks + provider.id else selection.fallbacks - provider.id)
                    }
                }
                // A model is chosen only where the code allows one: DeepSeek and OpenAI.
                providers.filter { it.id in listOf("deepseek", "openai") && it.models.isNotEmpty() }.forEach { provider ->
                    Text(uiText("%1\$s model", provider.label), style = MaterialTheme.typography.titleSmall)
                    Text(uiText("Used only when %1\$s is in your selected routes. Changes apply after Save.", provider.label), style = MaterialTheme.typography.bodySmall)
                    Choice(
                        if (provider.model.isBlank()) uiText("Server default") else uiText("Server default / %1\$s", provider.model),
                        provider.id !in selection.models, !busy.value, radio = true,
                    ) { choice.value = selection.copy(models = selection.models - provider.id) }
                    provider.models.forEach { model ->
                        Choice(model.label, selection.models[provider.id] == model.id, model.available && !busy.value, radio = true) {
                            choice.value = selection.copy(models = selection.models + (provider.id to model.id))
                        }
                    }
                }
                Text(uiText("When you send, selected cloud providers receive your messages, selected attachments and their contents, and relevant memo context. These providers include DeepSeek and OpenAI. Voice-message transcripts follow the same routing; dictation waits for you to review and send. Local server processing runs on LazyingArt's server, not on your device. On-device AI is not available."), style = MaterialTheme.typography.bodySmall)
                Text(uiText("Save confirms this disclosure and your provider choices. Failed-message retries use the choices saved at retry time."), style = MaterialTheme.typography.bodySmall)
                Button(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            try {
                                val saved = AIPreferences.from(api.request("/api/ai/preferences", selection.payload()))
                                check(saved.selection == selection) { "The server did not confirm your choices. Reload and try again." }
                                loaded.value = saved
                                notice.value = "AI choices saved for your account."
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                notice.value = if (e is IllegalStateException) e.message.orEmpty() else "Could not save AI choices. Try again."
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                    enabled = !busy.value && preferences.canSave(selection),
                ) { Text(uiText("Save AI choices")) }
            }
            if (notice.value.isNotBlank()) Text(uiNotice(notice.value), style = MaterialTheme.typography.bodySmall)
            if (loaded.value == null && notice.value.isNotBlank()) {
                TextButton(onClick = ReloadAction(reload)) { Text(uiText("Reload saved choices")) }
            }
        }
    }
}
