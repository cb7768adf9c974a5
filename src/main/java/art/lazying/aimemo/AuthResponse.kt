/*
 * Holds the access token and user returned by authentication.
 */
package art.lazying.aimemo

data class AuthResponse(
    val accessToken: String,
    val user: User,
)
