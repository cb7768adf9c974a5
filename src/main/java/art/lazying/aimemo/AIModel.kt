/*
 * Immutable description of one model a provider offers, with availability.
 */
package art.lazying.aimemo

data class AIModel(val id: String, val label: String, val description: String, val available: Boolean = true, val reason: String = "")
