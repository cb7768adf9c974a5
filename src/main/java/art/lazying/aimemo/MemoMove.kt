/*
 * Pairs a memo id with a nullable beforeId; equality compares both.
 */
package art.lazying.aimemo

data class MemoMove(
    val id: String,
    val beforeId: String?,
)
