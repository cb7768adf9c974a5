/*
 * Sends an empty JSON body to the logout endpoint; runCatching discards every failure.
 */
package art.lazying.aimemo

import org.json.JSONObject

internal suspend fun logoutRemote(repo: AuthRepository, previous: String?) {
    runCatching {
        repo.requestJson("/auth/sso/logout", JSONObject(), previous)
    }
}
