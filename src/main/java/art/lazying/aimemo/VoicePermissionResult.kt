/*
 * Reports whether a session's voice permission request for a mode was granted.
 */
package art.lazying.aimemo

data class VoicePermissionResult(val session: String, val mode: String, val granted: Boolean)
