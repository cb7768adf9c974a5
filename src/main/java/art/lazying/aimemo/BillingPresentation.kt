/*
 * Supplies user-facing billing text and helpers for tier names, charge disclosures, quota and
 * ownership checks and shorter status messages.
 */
package art.lazying.aimemo

import org.json.JSONObject

const val ACCOUNT_LINKING_GUIDANCE =
    "Start from the account you want to keep, especially the one with your notes or subscription. " +
        "This stays your main account; the connected login is only another sign-in method. " +
        "If it already opens a separate account, linking stops and both stay unchanged. " +
        "Sign in to your preferred main account first. No notes or subscriptions are imported or transferred."
const val BILLING_OWNERSHIP_SUMMARY = "Purchase linked to another AiMemo login. Do not pay again."

/**
 * Missing keys, JSON null and blank strings all give null.
 */
internal fun JSONObject.textOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }

/**
 * Missing or null gives null; a non-numeric value falls back to -1 and, like any negative, is
 * dropped, so -5 becomes null.
 */
internal fun JSONObject.countOrNull(key: String): Long? =
    if (isNull(key)) null else optLong(key, -1L).takeIf { it >= 0L }

/**
 * Case is ignored: "boss" shows as "Entrepreneur" and "employee" as "Creator"; any other tier is
 * capitalized, so "personal" becomes "Personal".
 */
fun displayTierName(tier: String): String = when (tier.lowercase()) {
    "entrepreneur", "boss" -> "Entrepreneur"
    "employee" -> "Creator"
    else -> tier.replaceFirstChar { it.uppercase() }
}

/**
 * Upgrades take precedence over the interval and name the period by its wire value, giving text
 * such as "per month".
 */
fun billingChargeDisclosure(price: String, interval: BillingInterval, upgrading: Boolean): String =
    if (upgrading) {
        "Google Play confirms the upgrade price difference. Then $price per ${interval.wire}, renewing automatically."
    } else if (interval == BillingInterval.ANNUAL) {
        "$price charged for a full year. Renews annually until canceled."
    } else {
        "$price charged monthly. Renews monthly until canceled."
    }

fun isAccountQuotaError(message: String): Boolean {
    // Case is ignored; the allowance phrase may appear anywhere, but the codes must equal the
    // whole message.
    val normalized = message.lowercase()
    return normalized.contains("monthly ai allowance") ||
        normalized in setOf("ai_quota_exceeded", "billing_quota_exceeded", "ai_allowance_exhausted")
}

fun billingOwnershipConflict(code: String?): Boolean =
    code in setOf("billing_account_mismatch", "billing_purchase_already_owned")

/**
 * Known long messages get shorter forms, a conflict without a message gets the ownership summary,
 * and anything else, null included, passes through unchanged.
 */
fun billingStatusSummary(message: String?, ownershipConflict: Boolean): String? = when {
    ownershipConflict && message == null -> BILLING_OWNERSHIP_SUMMARY
    message == "This Google Play purchase cannot be restored to the signed-in AiMemo account. Sign in using the AiMemo login you used for the purchase, then Restore. If you are unsure, contact support before paying again." -> BILLING_OWNERSHIP_SUMMARY
    message == "An existing Google Play subscription is linked to this device. Manage or restore it instead of buying again." -> "Subscription found. Restore or manage it; do not buy again."
    message == "An existing subscription or payment needs reconciliation. Restore or contact support." -> "Payment needs verification. Restore or contact support before paying again."
    message == "Monthly upgrades replace your existing plan. Google Play confirms the remaining price difference." -> "Monthly upgrades replace your plan. Google Play confirms the difference."
    message == "An upgrade outcome needs verification. Restore or manage it before paying again." -> "Upgrade unverified. Restore or manage it before paying again."
    else -> message
}
