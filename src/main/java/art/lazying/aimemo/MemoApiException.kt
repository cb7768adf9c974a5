package art.lazying.aimemo

import java.io.IOException

/**
 * Raised when a request is not accepted. Carries the failed HTTP status [code].
 */
class MemoApiException(
    val code: Int,
    message: String,
) : IOException(message)
