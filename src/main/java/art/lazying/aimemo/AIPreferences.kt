/*
 * Parses a JSON response into the current AI selection plus the provider catalogue, and checks
 * whether a new selection may be saved. `from` reads the nested "preferences" object for the
 * selection and the top-level "providers" array for provider and model entries. `canSave` then
 * checks a candidate against that catalogue and the disclosure version.
 */
package art.lazying.aimemo

import org.json.JSONException
import org.json.JSONObject

data class AIPreferences(
    val selection: AISelection,
    val providers: List<AIProvider>,
    val accepted: Boolean,
    val disclosureVersion: String
) {
    /**
     * Returns false rather than throwing, because runCatching catches the require failures raised
     * by payload.
     */
    fun canSave(choice: AISelection): Boolean {
        // Saving is refused when the loaded disclosure version differs from the app's constant.
        if (disclosureVersion != AI_PREFERENCE_DISCLOSURE || runCatching { choice.payload() }.isFailure) return false
        if (providers.none { it.id == choice.provider && it.selectable }) return false
        // Every fallback must be selectable, and every model entry must name a provider that lists
        // that model as available; an empty fallback list or model map passes.
        return choice.fallbacks.all { id -> providers.any { it.id == id && it.selectable } } && choice.models.all { (provider, model) ->
            providers.any {
                it.id == provider && it.models.any { candidate -> candidate.id == model && candidate.available }
            }
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun from(json: JSONObject): AIPreferences {
            val preferences = json.getJSONObject("preferences")
            val fallbacks = preferences.getJSONArray("fallback_providers")
            val providerItems = json.getJSONArray("providers")
            // Models are optional, and a missing object gives an empty map.
            val models = preferences.optJSONObject("models")
            return AIPreferences(
                AISelection(
                    preferences.getString("provider"),
                    (0 until fallbacks.length()).map(fallbacks::getString),
                    models?.keys()?.asSequence()?.associateWith(models::getString) ?: emptyMap()
                ),
                (0 until providerItems.length()).map(providerItems::getJSONObject).map { item ->
                    val list = item.optJSONArray("models")
                    AIProvider(
                        item.getString("id"),
                        item.getString("label"),
                        item.optString("model"),
                        item.optBoolean("available", false),
                        item.optString("reason"),
                        list?.let {
                        (0 until it.length()).map { index -> it.getJSONObject(index) }.map { value ->
                            AIModel(
                                value.getString("id"),
                                value.optString("label").takeIf(String::isNotBlank) ?: value.getString("id"),
                                value.optString("description"),
                                value.optBoolean("available", true),
                                if (value.isNull("reason")) "" else value.optString("reason")
                            )
                        }
                    } ?: emptyList())
                },
                json.optBoolean("disclosure_accepted", false),
                json.getString("disclosure_version")
            )
        }
    }
}
