/*
 * Pairs an HTTP status with whether the session was rejected, thrown as an IllegalStateException.
 */
package art.lazying.aimemo

class HttpFailure(
    val status: Int,
    message: String,
    val invalidSession: Boolean = false
) : IllegalStateException(message)
