package art.lazying.aimemo

import android.content.Context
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
