/*
 * Schedules and cancels the alarm for one local reminder record.
 */
package art.lazying.aimemo

interface ReminderAlarms {
    fun schedule(record: LocalReminder)
    fun cancel(record: LocalReminder)
}
