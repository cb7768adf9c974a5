/*
 * Receives broadcasts, sets up localization and routes reminder alarms to delivery. Device boot
 * and package replacement go to restore; only boot passes the after-reboot flag.
 */
package art.lazying.aimemo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AgendaReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppLocalization.initialize(context.applicationContext)
        val integrations = AgendaDeviceIntegrations.get(context)
        // Any exception is swallowed, so a failed delivery or restore ends silently. Other actions
        // are ignored.
        runCatching {
            when (intent.action) {
                "art.lazying.aimemo.AGENDA_REMINDER" -> integrations.deliver(intent)
                Intent.ACTION_BOOT_COMPLETED -> integrations.restore(true)
                Intent.ACTION_MY_PACKAGE_REPLACED -> integrations.restore()
            }
        }
    }
}
