package art.lazying.aimemo

import org.json.JSONObject

/**
 * What the reminders need of a memo. Built from any memo the app loads, so an undated or closed
 * memo gives a null due or openAgenda false instead of throwing.
 */
internal data class AgendaMemo(
    val id: String,
    val title: String,
    val due: Long?,
    val revision: Int,
    val openAgenda: Boolean,
) {
    companion object {
        fun from(memo: JSONObject) = AgendaMemo(
            memo.getString("id"),
            memo.optString("title"),
            agendaDueMillis(memo.optString("due_at")),
            memo.optInt("revision"),
            isDatedAgendaHint(memo),
        )
    }
}
