/*
 * Texts shown to the user during account linking: cancellation, a conflict with a separately
 * opened account, expiry, failed verification, a request to verify with the original sign-in
 * method, and unavailable status.
 */
package art.lazying.aimemo

/**
 * The + pieces join at compile time into one constant string.
 */
internal const val LINK_CANCELLED =
    "Linking cancelled on this device. If the request already reached the server, " +
    "refresh link status to check the outcome."

internal const val LINK_CONFLICT =
    "This login already opens a separate account. Both accounts stay unchanged. " +
    "Sign in to the main account you want to keep first. Nothing is merged or transferred."

internal const val LINK_EXPIRED =
    "Linking expired. Your AiMemo account is unchanged. Start again when ready."

internal const val LINK_FAILED =
    "Could not verify linking. Refresh link status before trying again. " +
    "Your AiMemo session is unchanged."

internal const val LINK_REAUTH_GUIDANCE =
    "Verify this account here with its original sign-in method to continue linking. " +
    "Your current session stays signed in."

internal const val LINK_STATUS_UNAVAILABLE =
    "Login link status unavailable. Refresh to try again."
