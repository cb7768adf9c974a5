/*
 * Reads an optional JSON object into an account identity, with missing, null or blank text fields
 * becoming null.
 */
package art.lazying.aimemo

import org.json.JSONObject

data class BillingAccountIdentity(
    val displayName: String?,
    val email: String?,
    val provider: String?,
    val shortId: String?,
    val sharedLoginLinked: Boolean?,
) {
    companion object {
        fun from(json: JSONObject?): BillingAccountIdentity? {
            // A null object gives no identity at all, rather than one with every field null.
            json ?: return null
            return BillingAccountIdentity(
                displayName = json.textOrNull("display_name"),
                email = json.textOrNull("email"),
                provider = json.textOrNull("provider"),
                shortId = json.textOrNull("short_id"),
                sharedLoginLinked = if (json.isNull("shared_login_linked")) null else json.optBoolean("shared_login_linked"),
            )
        }
    }
}
