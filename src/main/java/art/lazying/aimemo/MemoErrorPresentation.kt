/*
 * Turns a failure into text for the user by scanning its whole cause chain in priority order: an
 * API error with a status code wins, then TLS failures, then timeouts, then host or socket
 * failures, and anything else yields the caller's fallback. Cancellation is rethrown instead of
 * being described.
 */
package art.lazying.aimemo

import java.io.InterruptedIOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException

fun memoErrorMessage(
    error: Throwable,
    fallback: String,
): String {
    // Walk the cause chain, stopping at the first cause already seen.
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    // An identity set stops a cyclic cause chain after one pass, with the original error always
    // first.
    val chain =
        generateSequence(error) { current -> current.cause }
            .takeWhile { seen.add(it) }
            .toList()
    (chain.firstOrNull { it is CancellationException } as? CancellationException)?.let { throw it }
    val api = chain.firstOrNull { it is MemoApiException } as? MemoApiException
    if (api != null) {
        val message = api.message.orEmpty()
        val requestTimeout = api.code == 408 || api.code == 504
        // 504 falls in both checks, so it reads as a timeout, while 503 with message
        // "upstream_busy" gives "AiMemo is temporarily unavailable (HTTP 503; upstream_busy).
        // Refresh before trying again."
        if (api.code == 408 || api.code in 500..599) {
            val describedError =
                message
                    .takeIf { it.matches(Regex("[a-z][a-z0-9]*(?:_[a-z0-9]+)+")) }
            val availability =
                if (requestTimeout) {
                    "The request timed out"
                } else {
                    "AiMemo is temporarily unavailable"
                }
            val status = "HTTP ${api.code}${describedError?.let { "; $it" }.orEmpty()}"
            return "$availability ($status). Refresh before trying again."
        }
        // Other statuses show the server message, or for a blank one e.g. "Save failed (HTTP
        // 409)".
        return message
            .takeIf(String::isNotBlank)
            ?: "$fallback (HTTP ${api.code})"
    }
    // Checked before timeouts, so a chain holding both reports the secure-connection message.
    if (chain.any { it is SSLException }) {
        return "Could not establish a secure connection. Try again later."
    }
    if (
        chain.any {
            it is SocketTimeoutException ||
                it is TimeoutException ||
                it is InterruptedIOException && it.message == "timeout"
        }
    ) {
        return "The request timed out. Refresh before trying again."
    }
    if (chain.isEmpty()) {
        return fallback
    }
    val network =
        chain.any {
            it is UnknownHostException || it is SocketException
        }
    return when {
        network -> "Cannot connect to AiMemo. Check your connection, then refresh."
        else -> fallback
    }
}

@JvmName("memoErrorMessageOf")
fun Throwable.memoErrorMessage(fallback: String): String = memoErrorMessage(this, fallback)
