/*
 * Shows a modal dialog for adding or editing one checklist item of a memo. The caller owns every
 * value and receives every action through callbacks. Saving is allowed only for a valid draft that
 * is not waiting on a review. The review path shows the latest memo, given as a JSON object, and
 * offers to adopt it only if the edited item still exists there. While a save or a refresh is
 * running, the text field and every button are disabled and outside dismissal is ignored.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun MemoItemEditor(
    draft: MemoItemDraft,
    pending: Boolean,
    reviewing: Boolean,
    error: String,
    reviewed: JSONObject?,
    onText: (String) -> Unit,
    onClose: () -> Unit,
    onDiscard: () -> Unit,
    onSave: () -> Unit,
    onReview: () -> Unit,
    onUseReviewed: () -> Unit,
) {
    // One flag covers both running operations, so neither a second save nor a second review can
    // start, and the dialog cannot close, while either one is in flight.
    val busy = pending || reviewing
    // Save needs four things: not busy, no pending review, non-blank text, and at most 1000 code
    // points. For example, 999 letters plus one emoji written as a surrogate pair have length 1001
    // but only 1000 code points, so Save stays enabled.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            TextButton(
                onClick = onSave,
                enabled =
                    !busy &&
                    !draft.needsReview &&
                    draft.text.isNotBlank() &&
                    draft.text.codePointCount(0, draft.text.length) <= 1000
            ) { saveButtonLabel(pending) }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { closeLabel() } },
        title = {
            Text(
                if (draft.itemId == null) uiText("Add checklist item") else uiText("Edit checklist item")
            )
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // optString yields an empty string when the draft's memo has no title, so the
                // label is then blank rather than failing.
                Text(draft.memo.optString("title"), style = MaterialTheme.typography.labelMedium)
                OutlinedTextField(
                    value = draft.text,
                    onValueChange = onText,
                    enabled = !busy,
                    label = { draftTextLabel() },
                    supportingText = { draftSupportingText(draft) }
                )
                // A blank error string shows nothing; any other value is passed through uiNotice
                // before display.
                if (error.isNotBlank())
                    Text(uiNotice(error), color = MaterialTheme.colorScheme.error)
                // needsReview disables Save until the caller clears it, so this note explains why
                // Save is greyed out.
                if (draft.needsReview)
                    Text(
                        uiText(
                            "Review the latest checklist before saving. An earlier save may already have succeeded."
                        ),
                        style = MaterialTheme.typography.bodySmall
                    )
                // Review stays available whenever nothing is running, even with no pending review,
                // and its label changes during the refresh.
                TextButton(onClick = onReview, enabled = !busy) { reviewButtonLabel(reviewing) }
                // This whole section appears only after the caller supplies a reviewed memo.
                if (reviewed != null) {
                    HorizontalDivider()
                    // A memo without a status is shown as "open".
                    Text(
                        uiText(
                            "Latest: %1\$s / %2\$s",
                            reviewed.optString("title"),
                            uiCode(reviewed.optString("status", "open"))
                        ),
                        style = MaterialTheme.typography.labelMedium
                    )
                    // The same item list is read three times here; an empty list shows a single
                    // placeholder line.
                    if (memoItems(reviewed).isEmpty()) Text(uiText("No checklist items."))
                    memoItems(reviewed).forEach { item ->
                        Text(
                            "${if (item.optBoolean("completed")) "[x]" else "[ ]"} ${item.optString(
                                "text"
                            )}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // A new item, or an edited item that still exists in the latest checklist.
                    val present =
                        draft.itemId == null ||
                            memoItems(reviewed).any { it.optString("id") == draft.itemId }
                    // A missing item keeps the typed text in the field but blocks adopting the
                    // reviewed version.
                    if (!present)
                        Text(
                            uiText(
                                "This item was removed. Your text is kept; close to review or copy it before discarding."
                            ),
                            style = MaterialTheme.typography.bodySmall
                        )
                    // Adopting is enabled only while idle and when the draft is new or its id is
                    // still in the reviewed items.
                    TextButton(onClick = onUseReviewed, enabled = !busy && present) {
                        useReviewedLabel()
                    }
                }
                Text(
                    uiText("Close keeps this draft on this device."),
                    style = MaterialTheme.typography.bodySmall
                )
                // Discard is a separate action from Close and is blocked while busy, like the
                // other buttons.
                TextButton(onClick = onDiscard, enabled = !busy) { discardLabel() }
            }
        }
    )
}

/**
 * The label reads "Saving..." only while a save is pending.
 */
@Composable
private fun saveButtonLabel(pending: Boolean) = Text(if (pending) uiText("Saving...") else uiText("Save"))

@Composable
private fun closeLabel() = Text(uiText("Close"))

@Composable
private fun draftTextLabel() = Text(uiText("Your item text"))

// The count is in code points, as the 1,000 limit is.
@Composable
private fun draftSupportingText(draft: MemoItemDraft) = Text("${draft.text.codePointCount(0, draft.text.length)}/1000")

@Composable
private fun reviewButtonLabel(reviewing: Boolean) = Text(if (reviewing) uiText("Refreshing...") else uiText("Review latest"))

@Composable
private fun useReviewedLabel() = Text(uiText("Use reviewed version"))

@Composable
private fun discardLabel() = Text(uiText("Discard draft"))
