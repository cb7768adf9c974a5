/*
 * Parses a JSON array of per-tier AI allowances into a catalog and looks up a tier's allowance,
 * with tier aliases sharing one key. Parsing is all-or-nothing: the first malformed entry yields
 * an empty catalog, so every lookup then returns null.
 */
package art.lazying.aimemo

import org.json.JSONArray
import org.json.JSONObject

class BillingBenefitCatalog private constructor(
    private val entries: List<BillingPlanBenefit>,
) {
    fun benefit(tier: String): BillingPlanBenefit? {
        // Unknown tiers have no key and never match; "Boss" and "entrepreneur" both become "boss",
        // so a catalog listing both gives null for either.
        val key = tierKey(tier) ?: return null
        // An ambiguous catalog with several entries for the same tier yields no benefit.
        return entries.singleOrNull { tierKey(it.tier) == key }
    }

    companion object {
        const val UNAVAILABLE = "AI allowance unavailable. Refresh prices to check again."
        const val SAFETY_NOTICE = "Per-request, safety, rate and provider limits apply."

        fun from(json: JSONArray?): BillingBenefitCatalog {
            val parsed = mutableListOf<BillingPlanBenefit>()
            if (json == null) {
                return BillingBenefitCatalog(parsed)
            }
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: return empty()
                val tier = item.opt("tier") as? String ?: return empty()
                val unlimited = item.opt("unlimited") as? Boolean ?: return empty()
                if (!item.has("monthly_ai_limit")) {
                    return empty()
                }
                val rawLimit = item.opt("monthly_ai_limit")
                // Only integral JSON numbers count; a fractional number or a string leaves limit
                // null.
                val limit = when (rawLimit) {
                    is Int -> rawLimit.toLong()
                    is Long -> rawLimit
                    else -> null
                }
                // Unlimited entries need an explicit JSON null limit, limited ones a non-negative
                // whole number; for example, limited with 0 is accepted, and limited with -1 is
                // rejected.
                if ((unlimited && rawLimit != JSONObject.NULL) || (!unlimited && (limit == null || limit < 0))) {
                    return empty()
                }
                parsed += BillingPlanBenefit(tier, limit, unlimited)
            }
            return BillingBenefitCatalog(parsed)
        }

        // Any malformed entry invalidates the whole catalog.
        private fun empty(): BillingBenefitCatalog = BillingBenefitCatalog(emptyList())

        private fun tierKey(tier: String): String? = when (tier.lowercase()) {
            "free" -> "free"
            "personal" -> "personal"
            "creator", "employee" -> "employee"
            "entrepreneur", "boss" -> "boss"
            else -> null
        }
    }
}
