/*
 * Keeps a message's attachments, memo links and pending outbox entries on the device: attachment
 * bytes go to files in one directory, and the lists that describe them are JSON array strings held
 * under keys in MemoLocalValues. A message moves from stage(), which copies a file and records it,
 * to enqueueText(), which moves the staged attachments and draft memo links into a new outbox
 * entry. The per-attachment uploaded flags and the entry's error state are then updated until
 * complete() drops the entry and its files. Methods that read, change and rewrite a key are
 * synchronized on the instance, so those sequences never interleave.
 */
package art.lazying.aimemo

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class AttachmentStore(private val directory: File, private val values: MemoLocalValues) {
    init {
        // Construction fails unless the directory already exists or can be created here.
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Could not open attachment storage")
        }
    }

    /**
     * A missing key reads as an empty array, so the readers below never handle null.
     */
    private fun array(key: String) = JSONArray(values.get(key) ?: "[]")

    /**
     * Every pair goes to one commit call, and a false result throws instead of being ignored.
     */
    private fun save(vararg pairs: Pair<String, String>) {
        if (!values.commit(mapOf(*pairs))) {
            throw IllegalStateException("Could not save on this device. Free some storage and retry.")
        }
    }

    private fun ids(key: String): List<String> {
        val stored = array(key)
        return List(stored.length()) { stored.getString(it) }
    }

    @Synchronized
    fun staged(): List<MemoAttachment> {
        val stored = array("staged_attachments")
        return List(stored.length()) { MemoAttachment.from(stored.getJSONObject(it)) }
    }

    /**
     * The stored array is wrapped under "memo_refs" so that the JSONObject memoRefs() extension
     * can parse it.
     */
    @Synchronized
    fun memoRefs(): List<MemoReference> =
        JSONObject().put("memo_refs", array("draft_memo_refs")).memoRefs()

    /**
     * A null draft leaves the stored draft untouched; a non-null one is written in the same commit
     * as the links.
     */
    @Synchronized
    fun setMemoRefs(refs: List<MemoReference>, draft: String? = null) {
        val pairs = mutableMapOf("draft_memo_refs" to memoRefsJson(refs, true).toString())
        draft?.let { pairs["draft"] = it }
        save(*pairs.toList().toTypedArray())
    }

    @Synchronized
    fun revisePendingRefs(id: String, refs: List<MemoReference>) {
        val stored = array("outbox")
        val entry = List(stored.length()) { stored.getJSONObject(it) }
            .firstOrNull { it.getString("id") == id }
            ?: throw IllegalStateException("This message is no longer pending. Refresh the conversation.")
        // The object is changed inside the parsed array, so saving the whole array keeps all other
        // entries as they were.
        entry.put("memo_refs", memoRefsJson(refs, true))
            .put("requires_retry", true)
            .put("local_error", "Memo links reviewed. Tap Retry upload to send.")
        save("outbox" to stored.toString())
    }

    /**
     * Ids that UUID.fromString accepts but spells differently, such as uppercase hex, fail the
     * round-trip comparison and are rejected too.
     */
    fun file(id: String): File {
        // Only canonical UUIDs are accepted, so the id cannot leave the directory.
        require(java.util.UUID.fromString(id).toString() == id) { "Invalid attachment ID" }
        return File(directory, id)
    }

    /**
     * The copy runs outside the lock, and the file is synced before it is recorded, so a listed
     * attachment has its bytes on disk.
     */
    fun stage(
        name: String,
        contentType: String,
        input: InputStream,
        checkActive: () -> Unit = {},
    ): MemoAttachment {
        val id = UUID.randomUUID().toString()
        val output = file(id)
        val result = try {
            val bytes = FileOutputStream(output).use { stream ->
                AttachmentPolicy.copyBounded(input, stream, checkActive = checkActive).also { stream.fd.sync() }
            }
            // A throw from this second check still reaches the catch, so the copied file is
            // deleted before anything is recorded.
            checkActive()
            val attachment = MemoAttachment(id, name, contentType, bytes)
            synchronized(this) {
                val list = staged()
                // The count is checked under the lock after copying, so concurrent stages see each
                // other; when MAX_FILES are already staged, the new file is deleted by the catch.
                if (list.size >= AttachmentPolicy.MAX_FILES) {
                    throw IllegalArgumentException("You can attach up to 4 files per message. Remove one first.")
                }
                save("staged_attachments" to JSONArray((list + attachment).map { it.json() }).toString())
            }
            attachment
        } catch (exception: Exception) {
            output.delete()
            throw exception
        }
        return result
    }

    @Synchronized
    fun removeStaged(id: String) {
        save(
            "staged_attachments" to
                JSONArray(staged().filterNot { it.id == id }.map { it.json() }).toString()
        )
        // The file is deleted only after the list is saved; if the save throws, the file stays.
        file(id).delete()
    }

    @Synchronized
    fun enqueueText(id: String, text: String, enabled: Boolean): JSONObject {
        val staged = staged()
        require(AttachmentPolicy.canSend(text, staged.size, enabled)) {
            "Enter a message or select supported files. File sending requires the updated server."
        }
        // Every staged file must still exist, so the outbox never receives an attachment whose
        // bytes are gone.
        for (attachment in staged) {
            if (!file(attachment.id).isFile) {
                throw IllegalArgumentException("${attachment.name} is missing. Remove it and select the file again.")
            }
        }
        val entry = JSONObject()
            .put("id", id)
            .put("text", text.trim())
            .put("attachment_ids", JSONArray(staged.map { it.id }))
            .put("attachments", JSONArray(staged.map { it.json() }))
            .put("memo_refs", memoRefsJson(memoRefs(), true))
        // The entry is appended and the draft, staged list and draft links are cleared in one
        // commit, while the files stay on disk.
        save(
            "outbox" to array("outbox").put(entry).toString(),
            "draft" to "",
            "staged_attachments" to "[]",
            "draft_memo_refs" to "[]",
        )
        return entry
    }

    @Synchronized
    fun uploaded(id: String): Boolean = ids("uploaded_attachments").contains(id)

    @Synchronized
    fun markUploaded(id: String) {
        // Calling distinct means marking the same id twice stores it once.
        save("uploaded_attachments" to JSONArray((ids("uploaded_attachments") + id).distinct()).toString())
    }

    @Synchronized
    fun clearUploaded(fileIds: List<String>) {
        save("uploaded_attachments" to JSONArray(ids("uploaded_attachments") - fileIds.toSet()).toString())
    }

    @Synchronized
    fun markError(id: String, message: String, requiresRetry: Boolean) {
        val stored = array("outbox")
        // An unknown id matches nothing, and the array is saved unchanged.
        for (index in 0 until stored.length()) stored.getJSONObject(index).takeIf {
            it.getString("id") == id
        }?.put("local_error", message)?.put("requires_retry", requiresRetry)
        save("outbox" to stored.toString())
    }

    @Synchronized
    fun retry(id: String) {
        val stored = array("outbox")
        var fileIds = emptyList<String>()
        // Clearing the entry's attachments from uploaded_attachments means a retry sends every
        // file again; an unknown id clears nothing.
        for (index in 0 until stored.length()) stored.getJSONObject(index).takeIf {
            it.getString("id") == id
        }?.also { entry ->
            fileIds = entry.attachments().map(MemoAttachment::id)
            entry.put("local_error", "").put("requires_retry", false)
        }
        save(
            "outbox" to stored.toString(),
            "uploaded_attachments" to JSONArray(ids("uploaded_attachments") - fileIds.toSet()).toString(),
        )
    }

    /**
     * Attachments are read from the given entry, not the stored one; with remove, their ids are
     * queued in attachment_deletions for deletions() and deleted().
     */
    @Synchronized
    fun complete(entry: JSONObject, remove: Boolean = false) {
        val entries = entry.attachments()
        val stored = array("outbox")
        val remaining = List(stored.length()) { stored.getJSONObject(it) }
            .filter { it.getString("id") != entry.getString("id") }
        val uploaded = ids("uploaded_attachments") - entries.map { it.id }.toSet()
        val deletions = ids("attachment_deletions") + if (remove) entries.map { it.id } else emptyList()
        save(
            "outbox" to JSONArray(remaining).toString(),
            "uploaded_attachments" to JSONArray(uploaded).toString(),
            "attachment_deletions" to JSONArray(deletions.distinct()).toString(),
        )
        entries.forEach { file(it.id).delete() }
    }

    @Synchronized
    fun deletions(): List<String> = ids("attachment_deletions")

    @Synchronized
    fun deleted(id: String) {
        save("attachment_deletions" to JSONArray(ids("attachment_deletions") - id).toString())
    }
}
