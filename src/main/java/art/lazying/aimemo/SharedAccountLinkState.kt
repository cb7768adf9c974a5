/*
 * Snapshot of the linking flow; the defaults mean unknown status, no attempt and no message.
 */
package art.lazying.aimemo

internal data class SharedAccountLinkState(
    val status: SharedAccountLinkStatus? = null,
    val pending: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
)
