/*
 * Stand-in for the AiMemo backend's AI provider choices (see StubBackend.kt): the providers and
 * models it offers, and each user's saved primary, fallbacks and models, checked as a server
 * would before saving.
 */
package art.lazying.aimemo.stub

import org.json.JSONArray
import org.json.JSONObject

class StubAIPreferences(backend: StubBackend) {
    /** The disclosure version the server asks the app to show; a newer one refuses every save. */
    var disclosureVersion = "2026-10-16"
    /** Providers that are down now; they stay in saved choices but can't be picked. */
    val down = mutableSetOf<String>()
    private val models = mapOf("deepseek" to listOf("deepseek-chat", "deepseek-reasoner"), "openai" to listOf("gpt-4o-mini", "gpt-4o"))
    private val labels = linkedMapOf("deepseek" to "DeepSeek", "openai" to "OpenAI", "codex" to "Codex", "aginti" to "AgInTi", "local" to "Local server")
    val saved = mutableMapOf<String, JSONObject>()

    private fun available(id: String) = id in labels && id != "aginti" && id !in down

    private fun answer(user: StubUser): JSONObject {
        val providers = JSONArray(labels.map { (id, label) ->
            JSONObject().put("id", id).put("label", label).put("available", available(id))
                .put("reason", if (available(id)) JSONObject.NULL else "Unavailable right now.")
                .apply { models[id]?.let { list -> put("model", list.first()).put("models", JSONArray(list.map { JSONObject().put("id", it) })) } }
        })
        val preferences = saved[user.id] ?: JSONObject().put("provider", "deepseek").put("fallback_providers", JSONArray(listOf("openai")))
        return JSONObject().put("preferences", preferences).put("providers", providers)
            .put("disclosure_accepted", user.id in saved).put("disclosure_version", disclosureVersion)
    }

    init {
        backend.route("GET", "/api/ai/preferences") { call -> ok(answer(call.user!!)) }
        backend.route("POST", "/api/ai/preferences") { call ->
            val body = call.json()
            val provider = body.optString("provider")
            val fallbacks = body.optJSONArray("fallback_providers")?.let { list -> (0 until list.length()).map(list::getString) }.orEmpty()
            val chosen = body.optJSONObject("models") ?: JSONObject()
            when {
                body.optString("disclosure_version") != disclosureVersion -> fail(409, "Review the current AI disclosure first.")
                !available(provider) || !fallbacks.all(::available) -> fail(400, "Choose available AI providers.")
                provider in fallbacks || fallbacks.distinct() != fallbacks -> fail(400, "Choose unique fallbacks excluding the primary provider.")
                chosen.keys().asSequence().any { chosen.getString(it) !in models[it].orEmpty() } -> fail(400, "Unknown model selection.")
                else -> {
                    val preferences = JSONObject().put("provider", provider).put("fallback_providers", JSONArray(fallbacks))
                    if (chosen.length() > 0) preferences.put("models", chosen)
                    saved[call.user!!.id] = preferences
                    ok(answer(call.user))
                }
            }
        }
    }
}
