/*
 * Data-class equality across all three fields drives the session comparisons in tickets and
 * proofs.
 */
package art.lazying.aimemo

data class SharedLinkSession(
    val accountId: String,
    val bearer: String,
    val generation: String,
)
