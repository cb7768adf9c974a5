/*
 * Turns the server's link-status JSON into a value and rejects a reply that names a different
 * account.
 */
package art.lazying.aimemo

import org.json.JSONException
import org.json.JSONObject

internal data class SharedAccountLinkStatus(
    val enabled: Boolean, val linked: Boolean, val reauthenticationRequired: Boolean?,
    val loginProvider: String?, val canDisconnect: Boolean?,
) {
    companion object {
        @Throws(JSONException::class)
        fun from(json: JSONObject, owner: String): SharedAccountLinkStatus {
            // account_id may be absent, not a string or equal to owner; any other string throws
            // "Account changed". enabled and linked are required and throw JSONException when
            // missing, while the other three fields become null when missing or of another type.
            require(
                json.opt("account_id")?.let { it as? String } in listOf(null, owner)
            ) { "Account changed" }
            return SharedAccountLinkStatus(
                enabled = json.getBoolean("enabled"),
                linked = json.getBoolean("linked"),
                reauthenticationRequired = json.opt("reauthentication_required") as? Boolean,
                loginProvider = json.opt("login_provider") as? String,
                canDisconnect = json.opt("can_disconnect") as? Boolean,
            )
        }
    }
}
