/*
 * Sends one queued text message: the payload comes from the entry, and only attachments the store
 * has not marked uploaded are uploaded before the post. Upload flags live in the store and are set
 * one at a time, so an interrupted send can resume without re-uploading finished files. After a
 * 404, the flags are cleared, every file is uploaded again and the post is sent once more.
 */
package art.lazying.aimemo

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sendQueuedText(api: MemoApi, store: AttachmentStore, entry: JSONObject) {
    val attachments = entry.attachments()
    val payload = JSONObject().put("id", entry.getString("id")).put("text", entry.optString("text"))
    val refs = entry.memoRefs()
    if (refs.isNotEmpty()) payload.put("memo_refs", memoRefsJson(refs))
    val ids = attachments.map(MemoAttachment::id)
    if (attachments.isNotEmpty()) payload.put("attachment_ids", JSONArray(ids))
    // Uploads run before the post, so any upload failure propagates and the message is not sent.
    uploadFiles(attachments, store, api)
    try { api.request("/api/messages", payload) } catch (error: MemoApiException) {
        // A 404 on a message with attachments and no memo refs: upload the files again and retry once.
        if (error.code != 404 || attachments.isEmpty() || refs.isNotEmpty()) throw error
        currentCoroutineContext().ensureActive()
        // Without clearing the flags, uploadFiles would skip every attachment and nothing would be
        // re-sent.
        store.clearUploaded(ids)
        uploadFiles(attachments, store, api)
        api.request("/api/messages", payload)
    }
}

private suspend fun uploadFiles(attachments: List<MemoAttachment>, store: AttachmentStore, api: MemoApi) {
    for (attachment in attachments) {
        if (store.uploaded(attachment.id)) continue
        api.uploadAttachment(attachment, store.file(attachment.id))
        // A cancellation here leaves an uploaded file unmarked, so the next attempt uploads it
        // again rather than assuming it arrived.
        currentCoroutineContext().ensureActive()
        store.markUploaded(attachment.id)
    }
}
