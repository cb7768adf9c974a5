@file:JvmName("SharedLoginReturnKt")

package art.lazying.aimemo

import java.net.URI

fun sharedLoginHandoff(value: String?): String? = runCatching {
    val uri = URI(value ?: return null)
    if (uri.scheme != "aimemo" || uri.host != "auth" || uri.path != "/complete" ||
        uri.rawQuery != null || uri.userInfo != null || uri.port != -1
    ) return null
    uri.rawFragment?.takeIf { it.matches(Regex("handoff=[A-Za-z0-9_-]{43}")) }?.removePrefix("handoff=")
}.getOrNull()

/**
 * Ten-minute window: an attempt exactly 600_000 ms old is no longer fresh.
 */
fun sharedLoginAttemptFresh(created: Long, now: Long) =
    created <= now && created > now - 600_000L
