package art.lazying.aimemo

/**
 * Chooses between the login and registration flows.
 */
private enum class AuthMode {
    LOGIN,
    REGISTER,
}
