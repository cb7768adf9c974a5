/*
 * Lets one session at a time own a pending voice permission request. begin refuses while an owner
 * exists, and cancel clears only the mode, so finish then returns null. finish always releases the
 * owner.
 */
package art.lazying.aimemo

class VoicePermissionGate {
  private var mode: String? = null
  private var owner: String? = null

  fun begin(session: String, requestedMode: String): Boolean {
    if (owner != null) return false
    owner = session
    mode = requestedMode
    return true
  }

  fun cancel(session: String) {
    if (owner == session) mode = null
  }

  fun finish(granted: Boolean): VoicePermissionResult? {
    val result = mode?.let { VoicePermissionResult(requireNotNull(owner), it, granted) }
    owner = null
    mode = null
    return result
  }
}
