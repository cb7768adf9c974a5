package art.lazying.aimemo

import android.content.Context
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/** The signed-in client of the memo backend. After close, no request runs or returns. */
class MemoApi(private val context: Context, private val token: String) {
    @Volatile
    private var closed = false

    private suspend fun exchange(path: String, body: ByteArray? = null, contentType: String = "application/json; charset=utf-8"): BackendReply {
        if (closed) throw CancellationException("MemoApi closed")
        val reply = backendExchange(context, path, body, contentType, token)
        if (closed) throw CancellationException("MemoApi closed")
        if (reply.status !in 200..299) throw MemoApiException(reply.status, reply.error)
        return reply
    }

    suspend fun request(path: String, body: JSONObject? = null): JSONObject =
        JSONObject(exchange(path, body?.toString()?.toByteArray()).text)

    suspend fun changeMemoStatus(change: MemoStatusChange): JSONObject =
        change.confirmed(request(change.path, change.payload()))

    /** The memo as the server has it now; a memo that is gone fails with MemoApiException(404). */
    suspend fun currentMemo(id: String): JSONObject = request("/api/memos/current?id=$id").getJSONObject("memo")

    suspend fun uploadAttachment(attachment: MemoAttachment, file: File) {
        val query = "id=${attachment.id}&name=${URLEncoder.encode(attachment.name, "UTF-8")}" +
            "&content_type=${URLEncoder.encode(attachment.contentType, "UTF-8")}&size=${attachment.size}"
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        val reply = JSONObject(exchange("/api/attachments?$query", bytes, attachment.contentType).text)
        check(reply.optJSONObject("attachment")?.let(MemoAttachment::from) == attachment) {
            "Server returned unexpected attachment details. Retry before sending."
        }
    }

    /** Sends a recording of the outbox; the server transcribes it. */
    suspend fun uploadVoice(entry: JSONObject, file: File) {
        val refs = URLEncoder.encode(entry.memoRefs().memoRefsJson().toString(), "UTF-8")
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        exchange("/api/voice?id=${entry.getString("id")}&mode=${entry.getString("mode")}&memo_refs=$refs", bytes, "audio/mp4")
    }

    /** Writes a download into file, within AttachmentPolicy's limit. */
    suspend fun download(path: String, file: File, checkActive: () -> Unit = {}) {
        val body = exchange(path).body
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            file.outputStream().use { AttachmentPolicy.copyBounded(body.inputStream(), it, AttachmentPolicy.MAX_DOWNLOAD_BYTES, checkActive) }
        }
    }

    fun close() {
        closed = true
    }
}

/**
 * Errors for which replaying the operation cannot succeed: HTTP 4xx other than 408/429 and
 * [IllegalArgumentException]/[IllegalStateException]. Any other error stays in the outbox for retry.
 */
fun isTerminalOutboxFailure(error: Exception): Boolean = when (error) {
    is IllegalArgumentException, is IllegalStateException -> true
    is MemoApiException -> error.code in 400..499 && error.code != 408 && error.code != 429
    else -> false
}
