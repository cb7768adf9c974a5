/*
 * Holds shared helpers for agenda reminders: the notification channel id and its check, the
 * one-hour grace after a reboot, parsing of offset timestamps into epoch milliseconds, and
 * building calendar description text from memo JSON.
 */
package art.lazying.aimemo

import java.time.OffsetDateTime

import org.json.JSONObject

internal const val AGENDA_NOTIFICATION_CHANNEL = "aimemo_agenda_reminders"

internal fun ownsAgendaNotification(channel: String?) =
    channel == AGENDA_NOTIFICATION_CHANNEL

/**
 * 60 × 60 × 1000 = 3,600,000 ms, one hour.
 */
internal const val AGENDA_BOOT_OVERDUE_GRACE_MS = 60 * 60 * 1000L

/**
 * Returns null for null input or text that OffsetDateTime cannot parse.
 */
internal fun agendaDueMillis(value: String?): Long? =
    value?.let {
        runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
    }

internal fun isDatedAgendaHint(memo: JSONObject) =
    memo.optString("status") == "open" && agendaDueMillis(memo.optString("due_at")) != null

/**
 * Joins the memo content and a checklist, marking completed items "[x]" and indenting continuation
 * lines of multi-line items by two spaces. Blank parts are dropped, and the remaining parts are
 * separated by a blank line.
 */
internal fun agendaCalendarDescription(memo: JSONObject): String =
    listOf(
            memo.optString("content"),
            memoItems(memo).joinToString("\n") {
                val marker = if (it.optBoolean("completed")) "x" else " "
                "- [$marker] ${it.optString("text").replace("\n", "\n  ")}"
            },
        )
        .filter(String::isNotBlank)
        .joinToString("\n\n")
