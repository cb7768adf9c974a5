/*
 * Builds a usage snapshot from a JSON object holding used, reserved, limit, remaining and
 * resets_at values plus an unlimited flag.
 */
package art.lazying.aimemo

import org.json.JSONObject

data class BillingUsage(
    val used: Long?,
    val reserved: Long?,
    val limit: Long?,
    val remaining: Long?,
    val resetsAt: String?,
    val unlimited: Boolean,
) {
    companion object {
        /**
         * A null object gives null rather than an empty snapshot, and a missing unlimited key
         * reads as false.
         */
        fun from(json: JSONObject?): BillingUsage? = json?.let {
            BillingUsage(
                used = it.countOrNull("used"),
                reserved = it.countOrNull("reserved"),
                limit = it.countOrNull("limit"),
                remaining = it.countOrNull("remaining"),
                resetsAt = it.textOrNull("resets_at"),
                unlimited = it.optBoolean("unlimited"),
            )
        }
    }
}
