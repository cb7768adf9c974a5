package art.lazying.aimemo

/**
 * Errors for which replaying the operation cannot succeed: HTTP 4xx other than 408/429 and
 * [IllegalArgumentException]/[IllegalStateException]. Any other error stays in the outbox for retry.
 */
fun isTerminalOutboxFailure(error: Exception): Boolean = when (error) {
    is IllegalArgumentException, is IllegalStateException -> true
    is MemoApiException -> error.code in 400..499 && error.code != 408 && error.code != 429
    else -> false
}
