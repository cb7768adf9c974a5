/*
 * Dismisses the calendar prompt by setting it to null, without running any action.
 */
package art.lazying.aimemo

private class DismissCalendarPrompt(
    private val actions: AgendaActions,
) : () -> Unit {
    override fun invoke() {
        actions.calendarPrompt = null
    }
}
