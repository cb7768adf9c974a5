/*
 * Describes a reminder for one memo on the device and converts it to and from JSON.
 */
package art.lazying.aimemo

import org.json.JSONObject

data class LocalReminder(
    val owner: String,
    val memoId: String,
    val title: String,
    val due: Long,
    val revision: Int,
) {
    /**
     * Owner and memo id together, such as u1/m7, identify one reminder.
     */
    val key: String get() = "$owner/$memoId"

    fun json(): JSONObject = JSONObject()
        .put("owner", owner)
        .put("id", memoId)
        .put("title", title)
        .put("due", due)
        .put("revision", revision)

    companion object {
        // Reads the keys that json writes, with the memo id under id, and any missing key throws
        // JSONException.
        fun from(json: JSONObject): LocalReminder = LocalReminder(
            owner = json.getString("owner"),
            memoId = json.getString("id"),
            title = json.getString("title"),
            due = json.getLong("due"),
            revision = json.getInt("revision")
        )
    }
}
