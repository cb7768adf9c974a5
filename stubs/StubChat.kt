/*
 * Stand-in for the AiMemo backend's chat endpoints (see StubBackend.kt), with plain stand-ins for
 * the AI and the speech service, which can't be had here: a message is answered and saved as a
 * memo (title from its first line, content its text), or appended to the memos it links; a
 * recording gets a transcript made from its size. Messages, files and consent are kept per user.
 */
package art.lazying.aimemo.stub

import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

class StubChat(private val backend: StubBackend, private val memos: StubMemos) {
    private val messages = mutableMapOf<String, MutableList<JSONObject>>()
    private val recalled = mutableMapOf<String, MutableList<String>>()
    private val consent = mutableMapOf<String, Boolean>()
    val files = mutableMapOf<String, Pair<JSONObject, ByteArray>>()
    val voices = mutableMapOf<String, ByteArray>()
    val reports = mutableListOf<JSONObject>()
    /** While set, file uploads are refused, as a server without file support would. */
    var refuseUploads = false
    private var clock = OffsetDateTime.of(2026, 12, 1, 8, 0, 0, 0, ZoneOffset.UTC)

    fun of(user: StubUser): MutableList<JSONObject> = messages.getOrPut(user.id) { mutableListOf() }

    fun allowed(user: StubUser) = consent[user.id] == true

    fun allow(user: StubUser, value: Boolean = true) {
        consent[user.id] = value
    }

    private fun now(): String {
        clock = clock.plusSeconds(1)
        return clock.toString()
    }

    /** The AI stand-in: links change the memos they name, anything else becomes a new memo. */
    private fun answer(user: StubUser, text: String, refs: JSONArray): String {
        if (refs.length() > 0) {
            for (index in 0 until refs.length()) {
                val memo = memos.of(user).firstOrNull { it.getString("id") == refs.getJSONObject(index).getString("id") } ?: continue
                memo.put("content", (memo.getString("content") + "\n\n" + text).trim())
                    .put("revision", memo.getInt("revision") + 1).put("updated_at", now())
            }
            return "Updated ${refs.length()} linked memo(s)."
        }
        val title = text.lineSequence().first().take(80)
        memos.create(user, title, text)
        return "Saved as a memo: $title"
    }

    private fun message(user: StubUser, id: String, text: String, source: String, refs: JSONArray, attachments: JSONArray): JSONObject {
        val reply = if (source == "dictation") "" else answer(user, text, refs)
        val linked = JSONArray((0 until refs.length()).map { index ->
            val ref = refs.getJSONObject(index)
            JSONObject().put("id", ref.getString("id")).put("revision", ref.getInt("revision"))
                .put("title", memos.of(user).firstOrNull { it.getString("id") == ref.getString("id") }?.getString("title").orEmpty())
        })
        return JSONObject().put("id", id).put("text", text).put("reply", reply).put("status", "completed").put("source", source)
            .put("created_at", now()).put("attachments", attachments).put("memo_refs", linked)
            .also { of(user) += it }
    }

    private fun page(list: List<JSONObject>) = list.takeLast(20).let { JSONArray(it) to (list.size > it.size) }

    init {
        backend.route("GET", "/api/messages") { call ->
            val user = call.user!!
            val before = call.query["before"]
            val list = of(user).filter { before == null || it.getString("created_at") < before }
            val (page, more) = page(list)
            val fingerprint = memos.of(user).joinToString { "${it.getString("id")}:${it.getInt("revision")}" }.hashCode()
            ok(JSONObject().put("messages", page).put("has_more", more)
                .put("recalled_ids", JSONArray(recalled[user.id].orEmpty())).put("ai_allowed", allowed(user))
                .put("attachments_enabled", true).put("memo_fingerprint", fingerprint.toString()))
        }
        backend.route("POST", "/api/messages") { call ->
            val user = call.user!!
            val body = call.json()
            of(user).firstOrNull { it.getString("id") == body.getString("id") }?.let { return@route ok(it) }
            if (!allowed(user)) return@route fail(403, "Allow AI and speech processing first.")
            val ids = body.optJSONArray("attachment_ids") ?: JSONArray()
            val attachments = JSONArray()
            for (index in 0 until ids.length()) {
                attachments.put(files[ids.getString(index)]?.first ?: return@route fail(404, "attachment_not_found"))
            }
            ok(message(user, body.getString("id"), body.getString("text"), "text", body.optJSONArray("memo_refs") ?: JSONArray(), attachments))
        }
        backend.route("POST", "/api/attachments") { call ->
            if (refuseUploads) return@route fail(415, "File sending is unavailable on this server.")
            val meta = JSONObject().put("id", call.query["id"]).put("name", call.query["name"])
                .put("content_type", call.query["content_type"]).put("size", call.body.size.toLong())
            if (call.query["size"]?.toLong() != call.body.size.toLong()) return@route fail(400, "attachment_size_mismatch")
            files[meta.getString("id")] = meta to call.body
            ok(JSONObject().put("attachment", meta))
        }
        backend.route("GET", "/api/attachments") { call ->
            val (meta, bytes) = files[call.query["id"]] ?: return@route fail(404, "attachment_not_found")
            StubReply(200, bytes, meta.getString("content_type"))
        }
        backend.route("POST", "/api/attachments/delete") { call -> files.remove(call.json().getString("id")); ok() }
        backend.route("POST", "/api/voice") { call ->
            val user = call.user!!
            val id = call.query["id"].orEmpty()
            of(user).firstOrNull { it.getString("id") == id }?.let { return@route ok(it) }
            if (!allowed(user)) return@route fail(403, "Allow AI and speech processing first.")
            voices[id] = call.body
            // The speech stand-in: the transcript says what it heard, the size of the recording.
            val transcript = "Voice note of ${call.body.size} bytes"
            ok(message(user, id, transcript, call.query["mode"] ?: "audio", JSONArray(call.query["memo_refs"] ?: "[]"), JSONArray()))
        }
        backend.route("GET", "/api/voice") { call ->
            voices[call.query["id"]]?.let { StubReply(200, it, "audio/mp4") } ?: fail(404, "recording_not_found")
        }
        backend.route("POST", "/api/messages/recall") { call ->
            val id = call.json().getString("id")
            if (!of(call.user!!).removeIf { it.getString("id") == id }) return@route fail(404, "message_not_found")
            recalled.getOrPut(call.user.id) { mutableListOf() } += id
            ok(JSONObject().put("id", id).put("status", "recalled"))
        }
        backend.route("POST", "/api/messages/retry") { call ->
            val user = call.user!!
            val message = of(user).firstOrNull { it.getString("id") == call.json().getString("id") }
                ?: return@route fail(404, "message_not_found")
            if (message.getString("source") != "dictation") {
                message.put("reply", answer(user, message.getString("text"), message.getJSONArray("memo_refs")))
            }
            ok(message.put("status", "completed"))
        }
        backend.route("POST", "/api/reports") { call -> reports += call.json(); ok() }
        backend.route("POST", "/api/drafts/delete") { call ->
            val id = call.json().getString("id")
            of(call.user!!).removeIf { it.getString("id") == id }
            voices.remove(id)
            ok()
        }
        backend.route("GET", "/api/consent") { call -> ok(JSONObject().put("allowed", allowed(call.user!!))) }
        backend.route("POST", "/api/consent") { call ->
            val body = call.json()
            allow(call.user!!, body.getBoolean("allowed"))
            ok(JSONObject().put("allowed", allowed(call.user)).put("version", body.optString("version"))
                .put("routing_version", body.optString("routing_version")))
        }
    }
}
