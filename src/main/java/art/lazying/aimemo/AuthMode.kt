/*
 * Distinguishes signing in to an existing account from creating one.
 */
package art.lazying.aimemo

internal enum class AuthMode {
    LOGIN,
    REGISTER,
}
