/*
 * A proof holds only for the same session, with a nonblank bearer, while under five minutes old.
 */
package art.lazying.aimemo

data class SharedLinkProof(val session: SharedLinkSession, val bearer: String, val created: Long) {
    fun validFor(current: SharedLinkSession?, now: Long) =
        current == session &&
            bearer.isNotBlank() &&
            created <= now &&
            now - created < 300_000L
}
