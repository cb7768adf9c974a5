/*
 * Holds the gate state a ticket was stamped with; load defaults to 0.
 */
package art.lazying.aimemo

data class MemoRequestTicket(
    val owner: Any,
    val generation: Long,
    val query: MemoQuery,
    val load: Long = 0,
)
