/*
 * Reads and writes one stored reminder string, and either side may be null.
 */
package art.lazying.aimemo

interface ReminderPersistence {
    fun read(): String?
    fun write(value: String?)
}
