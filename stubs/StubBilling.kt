/*
 * Stand-in for the AiMemo backend's billing endpoints (see StubBackend.kt). Google Play can't be
 * had here, so no purchase is ever confirmed: every account stays on the free plan, its AI
 * allowance counted from the replies it got, and a purchase token sent for verification is only
 * kept as pending, unpaid.
 */
package art.lazying.aimemo.stub

import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

class StubBilling(private val backend: StubBackend, private val chat: StubChat, private val link: StubAccountLink) {
    /** Monthly AI replies per tier; null is unlimited. */
    private val allowance = linkedMapOf<String, Int?>("free" to 30, "personal" to 300, "employee" to 1500, "boss" to null)
    /** Purchase tokens sent for verification, per user: Google Play never confirms them here. */
    val pending = mutableMapOf<String, MutableList<String>>()

    private fun googleAccount(user: StubUser) = "g-" + user.id.replace("-", "").take(16)

    private fun usage(user: StubUser): JSONObject {
        val used = chat.of(user).count { it.optString("reply").isNotBlank() }
        val limit = allowance.getValue("free")!!
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        val reset = now.withDayOfMonth(1).toLocalDate().atStartOfDay().atOffset(ZoneOffset.UTC).plusMonths(1)
        return JSONObject().put("used", used).put("reserved", 0).put("limit", limit)
            .put("remaining", maxOf(limit - used, 0)).put("resets_at", reset.toString()).put("unlimited", false)
    }

    private fun products() = JSONArray(allowance.keys.filter { it != "free" }.flatMap { tier ->
        listOf("month" to "monthly", "year" to "annual").map { (interval, plan) ->
            JSONObject().put("provider", "google").put("product_id", "aimemo_$tier").put("base_plan_id", plan)
                .put("tier", tier).put("interval", interval)
        }
    })

    init {
        backend.route("GET", "/billing/me") { call ->
            val user = call.user!!
            val identity = JSONObject().put("display_name", user.displayName).put("email", user.email)
                .put("provider", user.provider).put("short_id", user.id.take(8)).put("shared_login_linked", link.linked(user))
            val catalog = JSONArray(allowance.map { (tier, limit) ->
                JSONObject().put("tier", tier).put("unlimited", limit == null).put("monthly_ai_limit", limit ?: JSONObject.NULL)
            })
            val billing = JSONObject().put("google_account_id", googleAccount(user)).put("account_identity", identity)
                .put("usage", usage(user)).put("catalog", catalog).put("environment", "test")
                .put("management_providers", JSONArray()).put("entitlement", JSONObject().put("fresh", true).put("tier", "free"))
                .put("restore_providers", JSONObject().put("google", call.query["provider"] == "google"))
                .put("products", products()).put("new_purchase_enabled", JSONObject().put("google", true))
                .put("purchase_block_reason", if (pending[user.id].isNullOrEmpty()) JSONObject.NULL else "pending_verification")
                .put("google_obfuscated_account_id", googleAccount(user))
            ok(JSONObject().put("subscription", JSONObject().put("tier", "free").put("status", "none")).put("billing", billing))
        }
        backend.route("POST", "/billing/google/verify") { call ->
            val token = call.json().optString("purchase_token")
            if (token.isBlank()) return@route fail(400, "purchase_token required")
            pending.getOrPut(call.user!!.id) { mutableListOf() }.apply { if (token !in this) add(token) }
            ok(JSONObject().put("delivered", true).put("state", "pending").put("acknowledged", false))
        }
        backend.route("POST", "/billing/native/prepare") { call ->
            val body = call.json()
            val known = products().let { list -> (0 until list.length()).map(list::getJSONObject) }
                .any { it.getString("product_id") == body.optString("product_id") && it.getString("base_plan_id") == body.optString("base_plan_id") }
            when {
                !known -> fail(404, "Unknown product.")
                body.has("replace_purchase_token") -> fail(409, "No verified subscription to replace.")
                else -> ok(JSONObject().put("google_account_id", googleAccount(call.user!!)).put("environment", "test"))
            }
        }
    }
}
