/*
 * Scopes agenda reminder and calendar actions to one signed-in owner and token, and hosts the
 * dialogs that confirm them. AgendaSession builds one AgendaActions per owner/token pair and
 * publishes it through LocalAgendaActions, so the item, sync-status and settings composables read
 * that shared object and render nothing outside a session. While the lifecycle is at least STARTED
 * it restores device reminders and keeps syncing. On resume it reactivates the owner, and on
 * disposal it tears the actions object down. Turning reminders on goes through a dialog that
 * either enables them directly, launches the system notification permission request once per
 * account, or opens notification settings.
 */
package art.lazying.aimemo

import android.Manifest
import android.content.Context
import android.os.Build.VERSION.SDK_INT
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.cancel
import org.json.JSONObject

/**
 * Defaults to null so AgendaItemActions, AgendaSyncStatus and AgendaNotificationSettings return
 * early and draw nothing when used outside AgendaSession.
 */
internal val LocalAgendaActions = staticCompositionLocalOf<AgendaActions?> { null }

@Composable
internal fun AgendaSession(owner: String, token: String, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Remembered without keys, so one integrations instance serves the whole composition, across
    // owner or token changes.
    val integrations = remember { AgendaDeviceIntegrations.get(context) }
    // Keyed by owner and token: changing either builds a new AgendaActions, which disposes the old
    // one through the DisposableEffect below and resets pending, since pending is keyed on
    // actions.
    val actions = remember(owner, token) {
        AgendaActions(owner, token, integrations, context, scope, lifecycle)
    }
    // Holds the ticket taken just before the system permission dialog launches, so the result
    // callback can check it still applies.
    val pending = remember(actions) { mutableStateOf<ReminderTicket?>(null) }
    val preferences = remember {
        // Stores one boolean per owner, recording whether the system notification permission
        // dialog has already been launched for that account.
        context.getSharedPreferences("agenda_notification_permission", Context.MODE_PRIVATE)
    }
    val prompt = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { allowed ->
        val ticket = pending.value
        pending.value = null
        // A result is ignored when no ticket is pending or actions.valid rejects the ticket taken
        // at launch; pending is cleared first either way.
        if (ticket?.takeIf(actions::valid) == null) return@rememberLauncherForActivityResult
        // Needs both the dialog's grant and a fresh notificationsAllowed check; if either fails,
        // the settings notice appears under notificationNoticeId instead.
        if (allowed && integrations.notificationsAllowed()) {
            actions.setEnabled(true, ticket)
        } else {
            actions.tell(actions.notificationNoticeId, "Notifications are not enabled. You can allow them in Android notification settings.")
        }
    }
    // Runs when actions is replaced or the session leaves composition: it marks the object
    // inactive, cancels its loadScope coroutines, then closes it.
    DisposableEffect(actions) {
        onDispose {
            actions.active = false
            actions.loadScope.cancel()
            actions.close()
        }
    }
    DisposableEffect(actions, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && integrations.isSession(owner, token)) {
                runCatching { integrations.activate(owner) }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // restore runs once per actions/lifecycle pair before syncing starts; a failure posts a
    // general notice with a null id and does not stop syncing.
    LaunchedEffect(actions, lifecycle) {
        runCatching { integrations.restore() }.onFailure {
            actions.tell(null, "Could not restore reminders on this device.")
        }
        // The sync block restarts each time the lifecycle reaches STARTED and is cancelled when it
        // drops below, so returning to the app syncs again.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            syncAgendaSession(actions, integrations, owner)
        }
    }
    CompositionLocalProvider(LocalAgendaActions provides actions) {
        content()
    }
    // Shown while enablePrompt is true; the confirm, cancel and dismiss paths all clear it.
    if (actions.enablePrompt) {
        AlertDialog(
            onDismissRequest = {
                actions.enablePrompt = false
            },
            title = { Text(uiText("Allow and enable AiMemo reminders?")) },
            text = { Text(uiText("Reminder notifications say only that an AiMemo memo is due. Full text opens only after unlocking. System scheduling is approximate and may be delayed by Android.")) },
            confirmButton = {
                TextButton(onClick = {
                    val allowed = integrations.notificationsAllowed()
                    // The system permission dialog is only asked for once per account on this device
                    val launchedNativePrompt = SDK_INT >= 33 && !allowed &&
                        !preferences.getBoolean(actions.owner, false)
                    if (launchedNativePrompt) {
                        // Recorded before launching, so cancelling or ignoring the system dialog
                        // still uses up the one attempt, and later taps open settings instead.
                        preferences.edit { putBoolean(actions.owner, true) }
                    }
                    actions.enablePrompt = false
                    if (allowed) {
                        // Notifications are already permitted, so reminders are enabled without a
                        // ticket or a system dialog.
                        actions.setEnabled(true)
                    } else if (launchedNativePrompt) {
                        // Captures the ticket before launching so the callback can validate it
                        // against the same actions.
                        pending.value = actions.ticket()
                        prompt.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Below API 33 there is no runtime notification permission to request, and
                        // after one launch the request is not repeated, so the user is sent to
                        // settings.
                        actions.notificationSettings()
                    }
                }) {
                    // Mirrors the launch condition. For example, on API 34 with notifications
                    // blocked and no stored flag, the label is Enable; after that tap stores true,
                    // it becomes Open settings.
                    Text(
                        uiText(
                            if (integrations.notificationsAllowed() ||
                                (SDK_INT >= 33 && !preferences.getBoolean(actions.owner, false))
                            ) "Enable" else "Open settings",
                        ),
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    actions.enablePrompt = false
                    actions.tell(actions.notificationNoticeId, "")
                }) { Text(uiText("Cancel")) }
            },
        )
    }
    // A non-null removePrompt holds the memo id to act on, and confirming hands it to
    // RemoveReminderAction.
    actions.removePrompt?.let { memoId ->
        AlertDialog(
            onDismissRequest = {
                actions.removePrompt = null
            },
            title = { Text(uiText("Remove reminder?")) },
            text = {
                Text(
                    uiText(
                        "This removes only this device's reminder for this memo. Android reminders do not create server reminders. Other synced devices are not changed.",
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = RemoveReminderAction(actions, memoId)) { Text(uiText("Remove reminder")) }
            },
            dismissButton = {
                TextButton(onClick = {
                    actions.removePrompt = null
                    actions.tell(actions.notificationNoticeId, "")
                }) { Text(uiText("Cancel")) }
            },
        )
    }
    // A non-null calendarPrompt holds the memo id whose title is passed to openCalendar on
    // confirm.
    actions.calendarPrompt?.let { memoId ->
        AlertDialog(
            onDismissRequest = {
                actions.calendarPrompt = null
            },
            title = { Text(uiText("Add adjacent default-calendar event?")) },
            text = {
                Text(
                    uiText(
                        "A new Calendar app event opens beside AiMemo with this memo title only. The app never writes details and never deletes a calendar copy.",
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = { actions.openCalendar(memoId) }) { Text(uiText("Add event")) }
            },
            dismissButton = {
                TextButton(onClick = {
                    actions.calendarPrompt = null
                    actions.tell(actions.notificationNoticeId, "")
                }) { Text(uiText("Cancel")) }
            },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AgendaItemActions(memo: JSONObject, enabled: Boolean = true) {
    // Nothing renders when there is no session above.
    val actions = LocalAgendaActions.current ?: return
    val memoId = memo.optString("id")
    // Memos whose id fails requireMemoId get no action buttons.
    if (runCatching { requireMemoId(memoId) }.isFailure) {
        return
    }
    val reminded = actions.device.scheduled(actions.owner, memoId)
    // Buttons appear for dated agenda hints or for memos already reminded on this device, so an
    // undated memo that has a reminder keeps its reminder button.
    if (!isDatedAgendaHint(memo) && !reminded) return
    val calendarDone = actions.device.calendarOpened(actions.owner, memoId)
    Column {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The calendar button appears only for dated memos; the reminder button below appears
            // for every memo that passed the check above.
            if (isDatedAgendaHint(memo)) {
            TextButton(
                onClick = { actions.calendar(memoId) },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = enabled && memoId !in actions.busy,
            ) {
                Icon(
                    if (calendarDone) Icons.Default.OpenInNew else Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(uiText(if (calendarDone) "Calendar opened" else "Calendar"))
            }
            }
            TextButton(
                onClick = { actions.remind(memoId) },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = enabled && memoId !in actions.busy,
            ) {
                Icon(
                    if (reminded) Icons.Default.Check else Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(uiText(if (reminded) "Reminder set" else "Remind me"))
            }
        }
        // A notice shows only under the row whose memo id matches noticeId, and the polite live
        // region lets screen readers announce it.
        if (actions.noticeId == memoId && actions.notice.isNotBlank()) {
            Text(
                uiNotice(actions.notice),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun AgendaSyncStatus() {
    val actions = LocalAgendaActions.current ?: return
    // The warning stays until dismissed; Dismiss sets it to an empty string, which hides the row.
    if (actions.syncWarning.isNotBlank()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                uiNotice(actions.syncWarning),
                modifier = Modifier
                    .weight(1f)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            TextButton(onClick = { actions.syncWarning = "" }) { Text(uiText("Dismiss")) }
        }
    }
}

@Composable
internal fun AgendaNotificationSettings() {
    val actions = LocalAgendaActions.current ?: return
    actions.device.version
    val system = actions.device.notificationsAllowed()
    // Shows on only when the account flag is set and the system allows notifications, so revoking
    // permission in settings makes the switch read off even though the stored flag remains.
    val accountOn = actions.device.book.enabled(actions.owner) && system
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(uiText("AiMemo reminders"), style = MaterialTheme.typography.titleMedium)
                Text(
                    uiText(if (accountOn) "On for this account and device" else "Off on this device"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = accountOn,
                onCheckedChange = { on ->
                    if (on) actions.requestEnable() else actions.setEnabled(false)
                },
            )
        }
        Text(
            uiText("Choose Remind me on individual agenda items. Turning this off or signing out cancels local reminders. Calendar copies are not removed."),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            uiText("Delivery is approximate; Android battery restrictions may delay it. Memo edits and completion update local reminders only when this device syncs. There are no server push reminders. Notification previews do not include memo text."),
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = { actions.notificationSettings() }) {
            Text(uiText("Notification settings"))
        }
        // General notices with a null id, such as the restore failure, appear here rather than
        // under a memo row.
        if (actions.noticeId == null && actions.notice.isNotBlank()) {
            Text(uiNotice(actions.notice), style = MaterialTheme.typography.bodySmall)
        }
    }
}
