/*
 * Stand-in for the AiMemo backend's memo endpoints (see StubBackend.kt): memos kept per user in
 * memory, listed by scope, search, sort and offset, written with revision checks (409 when stale).
 */
package art.lazying.aimemo.stub

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubMemos(backend: StubBackend) {
    private val memos = mutableMapOf<String, MutableList<JSONObject>>()
    private var clock = OffsetDateTime.of(2026, 12, 1, 9, 0, 0, 0, ZoneOffset.UTC)

    /** A strictly later time for every write, so the "updated" and "created" sorts are stable. */
    private fun now(): String {
        clock = clock.plusSeconds(1)
        return clock.toString()
    }

    fun of(user: StubUser): MutableList<JSONObject> = memos.getOrPut(user.id) { mutableListOf() }

    fun create(user: StubUser, title: String, content: String, dueAt: String? = null, kind: String = "note"): JSONObject {
        val time = now()
        val memo = JSONObject().put("id", UUID.randomUUID().toString()).put("revision", 1).put("title", title)
            .put("content", content).put("kind", kind).put("status", "open").put("tags", JSONArray())
            .put("due_at", dueAt ?: JSONObject.NULL).put("items", JSONArray())
            .put("checklist_options", JSONObject().put("sort", "manual").put("completed_position", "keep").put("hide_completed", false))
            .put("created_at", time).put("updated_at", time)
        of(user) += memo
        return memo
    }

    private fun inScope(memo: JSONObject, scope: String) = when (scope) {
        "active" -> memo.getString("status") == "open"
        "history" -> memo.getString("status") in listOf("done", "archived")
        "agenda" -> memo.getString("status") == "open" && !memo.isNull("due_at")
        else -> true
    }

    private fun matches(memo: JSONObject, q: String): Boolean {
        val items = memo.getJSONArray("items")
        val text = listOf(memo.getString("title"), memo.getString("content")) +
            (0 until items.length()).map { items.getJSONObject(it).getString("text") }
        return q.isBlank() || text.any { it.contains(q, ignoreCase = true) }
    }

    /** The memo the call names, checked against the revision it was based on. */
    private fun target(call: StubCall, id: String, revision: Int): Pair<JSONObject?, StubReply?> {
        val memo = of(call.user!!).firstOrNull { it.getString("id") == id } ?: return null to fail(404, "Memo not found")
        if (memo.getInt("revision") != revision) return null to fail(409, "memo_revision_conflict")
        return memo to null
    }

    private fun written(memo: JSONObject): StubReply {
        memo.put("revision", memo.getInt("revision") + 1).put("updated_at", now())
        return ok(JSONObject().put("memo", memo))
    }

    init {
        backend.route("GET", "/api/memos") { call ->
            val sort = call.query["sort"] ?: "manual"
            val found = of(call.user!!).filter { inScope(it, call.query["scope"] ?: "active") && matches(it, call.query["q"].orEmpty()) }
            val sorted = when (sort) {
                "updated" -> found.sortedByDescending { it.getString("updated_at") }
                "created" -> found.sortedByDescending { it.getString("created_at") }
                "title" -> found.sortedBy { it.getString("title").lowercase() }
                else -> found
            }
            val offset = call.query["offset"]?.toInt() ?: 0
            val page = sorted.drop(offset).take(20)
            ok(JSONObject().put("memos", JSONArray(page)).put("has_more", offset + page.size < sorted.size))
        }
        backend.route("GET", "/api/memos/current") { call ->
            of(call.user!!).firstOrNull { it.getString("id") == call.query["id"] }
                ?.let { ok(JSONObject().put("memo", it)) } ?: fail(404, "Memo not found")
        }
        backend.route("POST", "/api/memos") { call ->
            val body = call.json()
            val memo = if (body.isNull("id")) {
                create(call.user!!, body.getString("title"), body.getString("content"))
                    .also { it.put("revision", 0) }
            } else {
                target(call, body.getString("id"), body.getInt("revision")).let { (memo, error) -> memo ?: return@route error!! }
            }
            for (key in listOf("title", "content", "kind", "status", "tags", "due_at")) memo.put(key, body.get(key))
            written(memo)
        }
        backend.route("POST", "/api/memos/status") { call ->
            val body = call.json()
            val (memo, error) = target(call, call.query["id"].orEmpty(), body.getInt("revision"))
            memo ?: return@route error!!
            written(memo.put("status", body.getString("status")))
        }
        backend.route("POST", "/api/memos/items") { call ->
            val body = call.json()
            val (memo, error) = target(call, call.query["id"].orEmpty(), body.getInt("revision"))
            memo ?: return@route error!!
            val items = memo.getJSONArray("items")
            val list = (0 until items.length()).map { items.getJSONObject(it) }.toMutableList()
            val item = list.firstOrNull { it.getString("id") == body.optString("item_id") }
            when (body.getString("operation")) {
                "add" -> now().let { time ->
                    list += JSONObject().put("id", UUID.randomUUID().toString()).put("text", body.getString("text"))
                        .put("completed", false).put("created_at", time).put("updated_at", time)
                }
                "update" -> {
                    item ?: return@route fail(404, "Item not found")
                    if (body.has("text")) item.put("text", body.getString("text"))
                    if (body.has("completed")) item.put("completed", body.getBoolean("completed"))
                    item.put("updated_at", now())
                }
                "remove" -> list.remove(item ?: return@route fail(404, "Item not found"))
                "move" -> {
                    list.remove(item ?: return@route fail(404, "Item not found"))
                    val before = list.indexOfFirst { it.getString("id") == body.optString("before_id") }
                    if (body.isNull("before_id")) list += item else list.add(before, item)
                }
                "options" -> {
                    val options = memo.getJSONObject("checklist_options")
                    for (key in listOf("sort", "completed_position", "hide_completed")) if (body.has(key)) options.put(key, body.get(key))
                }
                else -> return@route fail(400, "Unsupported checklist change")
            }
            written(memo.put("items", JSONArray(list)))
        }
        backend.route("POST", "/api/memos/order") { call ->
            val body = call.json()
            val (memo, error) = target(call, body.getString("id"), body.getInt("revision"))
            memo ?: return@route error!!
            val list = of(call.user!!)
            list.remove(memo)
            if (body.isNull("before_id")) list += memo
            else list.add(list.indexOfFirst { it.getString("id") == body.getString("before_id") }, memo)
            written(memo)
        }
    }
}
