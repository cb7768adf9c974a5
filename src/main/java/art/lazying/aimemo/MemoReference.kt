package art.lazying.aimemo

import org.json.JSONObject

data class MemoReference(val id: String, val revision: Int, val title: String) {
    init {
        requireMemoId(id)
        // Revision must be at least 1; parsed references are checked here too.
        require(revision > 0)
    }
    // Wire form carries only id and revision; the local form adds the title.
    fun wire(): JSONObject = JSONObject().put("id", id).put("revision", revision)
    fun local(): JSONObject = wire().put("title", title)

    companion object {
        // Absent id or revision throws; an absent title becomes "Memo".
        fun from(memo: JSONObject): MemoReference = MemoReference(
            memo.getString("id"),
            memo.getInt("revision"),
            memo.optString("title", "Memo")
        )
    }
}
