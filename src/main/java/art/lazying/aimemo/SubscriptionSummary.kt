package art.lazying.aimemo

/** The account's subscription as the backend reports it: its tier and, when known, its status. */
data class SubscriptionSummary(val tier: String, val status: String?)
