/*
 * Validates a status change on construction and builds its request path and body. It then checks
 * the server's reply: the returned memo must match the ID and status and carry a higher revision.
 */
package art.lazying.aimemo

import java.util.UUID

import org.json.JSONObject

data class MemoStatusChange(
    val id: String,
    val status: String,
    val revision: Int,
) {
    init {
        // The round trip rejects IDs that parse but are not in canonical lowercase form; an
        // unparseable ID throws from fromString with its own message.
        require(UUID.fromString(id).toString() == id) {
            "Invalid memo ID. Refresh and try again."
        }
        require(status in listOf("open", "done", "archived")) {
            "Unsupported memo status."
        }
        require(revision > 0) {
            "Refresh this memo before changing its status."
        }
    }

    val path: String
        get() = "/api/memos/status?id=$id"

    fun payload(): JSONObject {
        return JSONObject()
            .put("status", status)
            .put("revision", revision)
    }

    fun confirmed(response: JSONObject): JSONObject {
        val memo = response.getJSONObject("memo")
        check(
            memo.getString("id") == id &&
                memo.getString("status") == status &&
                memo.getInt("revision") > revision,
        ) { "The server did not confirm this change. Refresh before trying again." }
        return memo
    }
}
