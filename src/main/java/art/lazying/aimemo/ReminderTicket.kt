/*
 * Immutable value pairing an owner string with a numeric generation.
 */
package art.lazying.aimemo

data class ReminderTicket(val owner: String, val generation: Long)
