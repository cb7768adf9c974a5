package art.lazying.aimemo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.syncAgendaSession(
    actions: AgendaActions,
    device: AgendaDeviceIntegrations,
    owner: String,
) {
    // A failed activation is ignored; the periodic sync below still starts.
    runCatching { device.activate(owner) }
    // Re-sync known reminders every 30 seconds while the scope is alive
    while (isActive) {
        actions.syncKnown()
        delay(30000L)
    }
}
