/*
 * Validates provider ids and builds the JSON request body for saving a selection.
 */
package art.lazying.aimemo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class AISelection(val provider: String, val fallbacks: List<String>, val models: Map<String, String> = emptyMap()) {
    @Throws(JSONException::class)
    fun payload(): JSONObject {
        require(provider in AI_PROVIDER_ORDER && fallbacks.all(AI_PROVIDER_ORDER::contains)) { "Unknown AI provider" }
        // For example, provider "openai" with fallbacks ["openai"] or ["local","local"] fails
        // here.
        require(provider !in fallbacks && fallbacks.distinct() == fallbacks) { "Choose unique fallbacks excluding the primary provider" }
        // Model overrides are accepted only for "deepseek" and "openai", and each needs a
        // non-blank model id.
        require(models.all { (id, model) -> id in listOf("deepseek", "openai") && model.isNotBlank() }) { "Unknown model selection" }
        val payload = JSONObject().put("provider", provider).put("fallback_providers", JSONArray(fallbacks)).put("disclosure_version", AI_PREFERENCE_DISCLOSURE)
        // The "models" key is left out entirely when there are no overrides.
        if (models.isNotEmpty()) payload.put("models", JSONObject(models))
        return payload
    }
}
