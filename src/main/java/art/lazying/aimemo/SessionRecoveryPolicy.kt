/*
 * Decides how a saved session is treated: readSavedToken sorts a stored token into missing, usable
 * or unreadable, authoritativeSessionRejection recognises a server reply that rejects the session
 * outright, and acceptsRestoredSession checks a restored login against the expected owner.
 */
package art.lazying.aimemo

import org.json.JSONObject

/**
 * A blank stored value counts as Unavailable rather than Missing, and any exception thrown by the
 * read also yields Unavailable.
 */
internal inline fun readSavedToken(read: () -> String?): SavedTokenRead = try {
    read()?.let { if (it.isBlank()) SavedTokenRead.Unavailable else SavedTokenRead.Available(it) }
        ?: SavedTokenRead.Missing
} catch (Exception: Exception) {
    SavedTokenRead.Unavailable
}

internal fun authoritativeSessionRejection(
    status: Int,
    contentType: String?,
    body: String,
): Boolean {
    // Only a 401 with a JSON media type qualifies; parameters after ';' and letter case are
    // ignored, so "Application/JSON; charset=utf-8" still matches.
    if (status != 401 || contentType?.substringBefore(';')?.trim()?.lowercase() != "application/json")
        return false
    // An unparseable body or a non-string "error" field yields false, and the listed texts must
    // match exactly, case included.
    val error = runCatching { JSONObject(body).get("error") as? String }.getOrNull()
        ?: return false
    return error in setOf(
        "missing bearer token",
        "invalid token",
        "user not found",
        "Invalid session",
        "Session expired. Please sign in again",
        "Account is no longer available",
        "Account no longer exists",
        "Reconnect your Northwind account",
    )
}

/**
 * A null expectedOwner accepts any response with a non-blank token and user id.
 */
internal fun acceptsRestoredSession(expectedOwner: String?, response: AuthResponse) =
    response.accessToken.isNotBlank() &&
        response.user.id.isNotBlank() &&
        (expectedOwner == null || response.user.id == expectedOwner)
