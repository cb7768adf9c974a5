/*
 * Bundles link state with the connect, cancel and refresh actions a screen can trigger.
 */
package art.lazying.aimemo

internal data class SharedAccountLinkUi(
    val state: SharedAccountLinkState,
    val connect: () -> Unit,
    val cancel: () -> Unit,
    val refresh: () -> Unit,
)
