/*
 * Routes all visible text through AppLocalization: uiText looks up catalog entries by their
 * English text and fills format arguments, and uiQuantity picks plural forms. LanguageSelector
 * opens a radio-list dialog of System default plus AppLocalePolicy.languages and saves a choice
 * with AppLocalization.select, keeping the dialog open when that returns false. The remaining
 * helpers build on these: uiCode maps status and kind codes to labels, uiNotice translates
 * messages against the catalog's keys, localizedDateTime formats offset timestamps, and the
 * billing and allowance helpers choose a pattern or a plural count before formatting.
 */
package art.lazying.aimemo

import androidx.annotation.PluralsRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The English text doubles as the catalog key, and args fill its positional placeholders such as
 * %1$s; most helpers in this file end up calling this.
 */
fun uiText(english: String, vararg args: Any): String = AppLocalization.text(english, *args)

fun uiQuantity(
    @PluralsRes id: Int,
    count: Int,
): String = AppLocalization.quantity(id, count)

/**
 * Shows the current language and lets the user pick another; the choice is saved through
 * AppLocalization, not kept in any state here.
 */
@Composable
fun LanguageSelector(compact: Boolean = false) {
    // open shows the dialog; failed is set when the last AppLocalization.select call returned
    // false and cleared when one returns true.
    var open by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // choice is the stored language tag, read on each composition; the button label and every
    // radio row compare against it.
    val choice = AppLocalization.choice
    // A choice that matches no known language is labelled System default.
    val current =
        AppLocalePolicy.languages.firstOrNull { it.tag == choice }?.autonym ?: uiText("System default")
    // compact shows only the language icon; otherwise a full-width button names the current
    // language.
    if (compact) {
        IconButton(onClick = { open = true }) { Icon(Icons.Filled.Language, null) }
    } else {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text(uiText("Language: %1\$s", current))
        }
    }
    if (open) {
        // Dismissing or pressing Done only closes the dialog; nothing is saved except by selecting
        // a row.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text(uiText("Done")) } },
            title = { Text(uiText("Language")) },
            text = {
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())
                        .selectableGroup(),
                ) {
                    // The "system" entry is listed first and matches a stored choice of "system".
                    val languages =
                        listOf(AppLanguage("system", uiText("System default"))) + AppLocalePolicy.languages
                    // Tapping a row saves its tag at once: on success failed is cleared and the
                    // dialog closes; on failure the dialog stays open with the error below the
                    // list.
                    languages.forEach { language ->
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .selectable(choice == language.tag, onClick = {
                                    failed = !AppLocalization.select(language.tag); if (!failed) open =
                                    false
                                }, role = Role.RadioButton),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the Row's selectable handles the tap and the
                            // radio is not a second target.
                            RadioButton(selected = choice == language.tag, onClick = null)
                            // weight(1f) lets the language name take the width left over after the
                            // radio button.
                            Text(language.autonym, Modifier.weight(1f))
                        }
                    }
                    // Always shown under the list, before any save error.
                    Text(
                        uiText("Applies on this device. Your messages and memos are not translated."),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A failed save keeps the dialog open with this error until a later selection
                    // succeeds.
                    if (failed) Text(
                        uiText("Could not save language. Try again."),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            },
        )
    }
}

/**
 * Several codes share one label: queued shows Pending, done shows Completed, and error shows
 * Failed. Unknown codes are shown raw.
 */
fun uiCode(code: String): String = when (code) {
    "note" -> uiText("Note")
    "task" -> uiText("Task")
    "event" -> uiText("Event")
    "document" -> uiText("Document")
    "table" -> uiText("Table")
    "open" -> uiText("Open")
    "pending" -> uiText("Pending")
    "queued" -> uiText("Pending")
    "recalled" -> uiText("Recalled")
    "uploading" -> uiText("Uploading")
    "transcribing" -> uiText("Transcribing...")
    "processing" -> uiText("Processing")
    "completed" -> uiText("Completed")
    "done" -> uiText("Completed")
    "archived" -> uiText("Archived")
    "failed" -> uiText("Failed")
    "error" -> uiText("Failed")
    else -> code
}

/**
 * UiNoticeFormat.localize is given every catalog key and calls back with a matched key and its
 * values; the cast lets those values spread into the uiText vararg.
 */
fun uiNotice(message: String): String = UiNoticeFormat.localize(
    message,
    UiStringCatalog.ids.keys,
) { key, values -> uiText(key, *values as Array<out Any>) }

/**
 * The value must carry an offset, since OffsetDateTime.parse rejects plain local times. It is
 * shown in the device time zone but in the app's chosen locale. Any parse or format failure
 * returns the input unchanged, so blank or malformed text is shown as is.
 */
fun localizedDateTime(value: String): String = try {
    // atZoneSameInstant keeps the moment and changes only the offset, so a value at +02:00 shown
    // on a device set to UTC reads two hours earlier. The date uses MEDIUM style and the time
    // SHORT.
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(AppLocalization.locale),
    )
} catch (_: Throwable) {
    value
}

/**
 * Picks one of four disclosure patterns from the upgrade flag and the interval, then formats it
 * with price inserted as given.
 */
fun localizedBillingChargeDisclosure(
    price: String,
    interval: BillingInterval,
    upgrading: Boolean
): String = when {
    // The upgrade cases are checked before the plain interval case, so an upgrade never gets the
    // full-charge wording. Each English pattern is the lookup text for uiText, and the price fills
    // %1$s.
    upgrading && interval == BillingInterval.ANNUAL -> "Google Play confirms the upgrade price difference. Then %1\$s per year, renewing automatically."
    // Any upgrade whose interval is not ANNUAL takes the per-month wording.
    upgrading -> "Google Play confirms the upgrade price difference. Then %1\$s per month, renewing automatically."
    // Without an upgrade, only ANNUAL gets the yearly wording; every other interval falls to the
    // monthly pattern below.
    interval == BillingInterval.ANNUAL -> "%1\$s charged for a full year. Renews annually until canceled."
    else -> "%1\$s charged monthly. Renews monthly until canceled."
}.let { pattern -> uiText(pattern, price) }

/**
 * Counts above Int range map into 100..199, so plural selection never sees 0 or 1 for them;
 * 4_294_967_341 selects as 141. The full Long is still passed for display. A null count shows the
 * unavailable message instead.
 */
fun uiMonthlyAllowance(count: Long?): String = count?.let {
    // Counts beyond Int range keep their last two digits for plural selection.
    AppLocalization.quantity(
        R.plurals.monthly_ai_replies, if (it <= Int.MAX_VALUE) it.toInt() else
            (100 + (it % 100)).toInt(), it
    )
} ?: uiText("AI allowance unavailable. Refresh prices to check again.")
