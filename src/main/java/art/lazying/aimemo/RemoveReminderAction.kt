/*
 * Confirms removal: it closes the remove prompt, then deletes the reminder with the stored id.
 */
package art.lazying.aimemo

internal class RemoveReminderAction(
    private val actions: AgendaActions,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        actions.removePrompt = null
        actions.removeReminder(id)
    }
}
