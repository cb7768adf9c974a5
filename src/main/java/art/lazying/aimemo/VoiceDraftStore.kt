/*
 * Keeps pending voice drafts as a JSON array under the voice_drafts value and maps each draft ID
 * to an .m4a file in the given directory. The begin, entry, recoverable and forget methods are
 * synchronized, and each reads the whole list. The methods that change the list rewrite it in
 * full, and save throws if the commit fails.
 */
package art.lazying.aimemo

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VoiceDraftStore(private val directory: File, private val values: MemoLocalValues) {
  init {
    if (!directory.isDirectory && !directory.mkdirs()) {
      throw IllegalStateException("Could not open recording storage")
    }
  }

  fun file(id: String): File {
    // Only an ID that is unchanged after parsing and printing as a UUID is accepted, so the ID
    // cannot bring path separators or other text into the file name.
    require(UUID.fromString(id).toString() == id) { "Invalid recording ID" }
    return File(directory, "$id.m4a")
  }

  private fun all(): List<VoiceDraft> {
    val array = JSONArray(values.get("voice_drafts") ?: "[]")
    return (0 until array.length()).map { array.getJSONObject(it) }
      .map { VoiceDraft(it.getString("id"), it.getString("mode"), it.memoRefs()) }
  }

  private fun save(drafts: List<VoiceDraft>) {
    val array = JSONArray(drafts.map {
      JSONObject().put("id", it.id).put("mode", it.mode).put("memo_refs", it.memoRefs.memoRefsJson(true))
    })
    check(values.commit(mapOf("voice_drafts" to array.toString()))) { "Could not save recording details. Free some storage and retry." }
  }

  @Synchronized fun begin(mode: String, refs: List<MemoReference> = emptyList()): VoiceDraft {
    require(mode in listOf("audio", "dictation"))
    // Dictation drafts never carry memo references.
    require(mode == "audio" || refs.isEmpty())
    validateMemoRefs(refs)
    return VoiceDraft(UUID.randomUUID().toString(), mode, refs).also { save(all() + it) }
  }

  @Synchronized fun entry(id: String): JSONObject {
    val draft = all().first { it.id == id }
    return JSONObject().put("id", id).put("mode", draft.mode).put("audio", file(id).absolutePath)
      .put("memo_refs", draft.memoRefs.memoRefsJson(true))
  }

  @Throws(JSONException::class)
  @Synchronized fun recoverable(outboxIds: Set<String>): List<VoiceDraft> {
    val recalled = RecalledMessageStore(values)
    return all().filter {
      // A draft that the recalled store contains loses its audio file and is left out of the
      // result, but it stays in the saved list.
      if (recalled.contains(it.id)) {
        file(it.id).delete()
        return@filter false
      }
      it.id !in outboxIds && file(it.id).exists()
    }
  }

  @Synchronized fun forget(id: String, deleteBytes: Boolean = false) {
    save(all().filterNot { it.id == id })
    if (deleteBytes) file(id).delete()
  }
}
