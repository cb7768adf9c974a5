/*
 * Confirms the calendar prompt: it clears the prompt first, then runs the current action for the
 * stored id with true.
 */
package art.lazying.aimemo

private class CalendarPromptAction(
    private val actions: AgendaActions,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        actions.calendarPrompt = null
        actions.currentAction(id, true)
    }
}
