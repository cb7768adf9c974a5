/*
 * An immutable reminder snapshot holding an owner, a generation number, enabled keys and records.
 * It round-trips through a JSON string via json and from.
 */
package art.lazying.aimemo

import org.json.JSONArray
import org.json.JSONObject

data class ReminderState(
    val owner: String? = null,
    val generation: Long = 0,
    val enabled: Set<String> = emptySet(),
    val records: List<LocalReminder> = emptyList(),
) {
    fun json(): String = JSONObject().apply {
        // A null owner is written as JSON null, so from can read it back as null through isNull.
        put("owner", owner ?: JSONObject.NULL)
        put("generation", generation)
        put("enabled", JSONArray(enabled.toList()))
        put("records", JSONArray(records.map(LocalReminder::json)))
    }.toString()

    companion object {
        fun from(raw: String?): ReminderState {
            // A null string yields the default empty state. Malformed JSON or a missing field
            // throws JSONException.
            if (raw == null) return ReminderState()
            val json = JSONObject(raw)
            val enabled = json.getJSONArray("enabled")
            val records = json.getJSONArray("records")
            return ReminderState(
                owner = if (json.isNull("owner")) null else json.getString("owner"),
                generation = json.getLong("generation"),
                enabled = buildSet {
                    // Duplicate enabled keys collapse into a single set entry.
                    for (index in 0 until enabled.length()) add(enabled.getString(index))
                },
                // Keeps only the first record for each key.
                records = buildList {
                    for (index in 0 until records.length()) add(LocalReminder.from(records.getJSONObject(index)))
                }.distinctBy(LocalReminder::key),
            )
        }
    }
}
