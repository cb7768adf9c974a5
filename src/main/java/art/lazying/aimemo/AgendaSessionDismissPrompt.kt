/*
 * Callback that hides the enable prompt by clearing the flag on AgendaActions.
 */
package art.lazying.aimemo

private class AgendaSessionDismissPrompt(
    private val actions: AgendaActions,
) : () -> Unit {
    override fun invoke() {
        actions.enablePrompt = false
    }
}
