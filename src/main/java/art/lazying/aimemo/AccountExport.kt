/*
 * Holds one account export: a timestamp string, the user and their subscription summary.
 */
package art.lazying.aimemo

internal data class AccountExport(
    val exportedAt: String,
    val user: User,
    val subscription: SubscriptionSummary,
)
