/*
 * User-facing messages. The failure and wrong-account texts also become the IllegalStateException
 * messages thrown by the check calls in reauthentication.
 */
@file:JvmName("SharedAccountReauthenticationKt")

package art.lazying.aimemo

const val LINK_VERIFY_GUIDANCE =
    "Confirm this AiMemo account's original sign-in method to connect LazyingArt. Your current account, drafts and plan stay in place."

const val LINK_VERIFY_FAILED =
    "Could not verify this account. Your current session is unchanged. Try again with its original login method."

const val LINK_WRONG_ACCOUNT =
    "That sign-in belongs to a different AiMemo account. Your current account stays signed in. Use its original login method."
