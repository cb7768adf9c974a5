/*
 * Holds one attachment's id, name, content type and size, and converts it to and from JSON using
 * the key content_type.
 */
package art.lazying.aimemo

import org.json.JSONObject

data class MemoAttachment(
    val id: String,
    val name: String,
    val contentType: String,
    val size: Long,
) {
    fun json(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("content_type", contentType)
            .put("size", size)

    companion object {
        // getString and getLong throw JSONException if a key is missing.
        fun from(json: JSONObject) =
            MemoAttachment(json.getString("id"), json.getString("name"), json.getString("content_type"), json.getLong("size"))
    }
}
