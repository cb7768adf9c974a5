/*
 * Saves an in-progress link attempt as JSON and restores it with validation. from throws on
 * missing fields, malformed identifiers, a blank bearer or a badly formed completion key, so every
 * attempt it returns has that shape.
 */
package art.lazying.aimemo

import java.util.UUID

import org.json.JSONObject

data class SharedLinkAttempt(
    val generation: String,
    val session: SharedLinkSession,
    val completionKey: String,
    val created: Long,
    val attemptId: String? = null,
) {
    fun toJson() = JSONObject()
        .put("generation", generation)
        .put("account_id", session.accountId)
        .put("original_bearer", session.bearer)
        .put("session_generation", session.generation)
        .put("completion_key", completionKey)
        .put("created", created)
        .put("attempt_id", attemptId)

    companion object {
        fun from(json: JSONObject) = SharedLinkAttempt(
            json.getString("generation"),
            SharedLinkSession(
                json.getString("account_id"),
                json.getString("original_bearer"),
                json.getString("session_generation"),
            ),
            json.getString("completion_key"),
            json.getLong("created"),
            json.opt("attempt_id") as? String,
        ).also {
            // Each UUID.fromString throws IllegalArgumentException on a malformed value; the
            // parsed UUID itself is discarded.
            UUID.fromString(it.generation)
            UUID.fromString(it.session.generation)
            UUID.fromString(it.session.accountId)
            it.attemptId?.let(UUID::fromString)
            require(it.session.bearer.isNotBlank() && it.completionKey.matches(Regex("[A-Za-z0-9_-]{43}")))
        }
    }
}
