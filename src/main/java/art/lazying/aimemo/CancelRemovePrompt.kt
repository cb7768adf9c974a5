/*
 * Closes the remove confirmation by clearing removePrompt and leaves the reminder untouched.
 */
package art.lazying.aimemo

private class CancelRemovePrompt(
    private val actions: AgendaActions,
) : () -> Unit {
    override fun invoke() {
        actions.removePrompt = null
    }
}
