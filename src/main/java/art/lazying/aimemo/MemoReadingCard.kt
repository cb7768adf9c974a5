/*
 * Draws one memo from a JSONObject as a card that can be dragged sideways to reveal a Complete
 * button on the left or Edit and Archive buttons on the right, and that opens an options dialog.
 * The swipe offset, the revealed side, the dialog flag, the expanded text and the checklist flag
 * are each kept in a remembered MutableState object. Those objects are handed to helper factories
 * that build the gesture and click handlers. During a drag the card follows the raw drag offset;
 * afterwards it springs to 0 or ±104dp. Status changes leave through onStatus, and a
 * LaunchedEffect resets the swipe and dialog when pending or the memo's revision changes.
 */
package art.lazying.aimemo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * onItems takes a MemoMutation plus a Boolean completion callback, and onEditItem takes the memo
 * and an optional item; both are only passed on to MemoChecklist. A null onMoveUp or onMoveDown
 * disables that dialog entry. dragHandle receives a callback built from the dialog state, and by
 * default draws nothing.
 */
@Composable
fun MemoReadingCard(
    memo: JSONObject,
    pending: Boolean,
    onEdit: () -> Unit,
    onStatus: (String) -> Unit,
    onAskAI: () -> Unit,
    onItems: (MemoMutation, (Boolean) -> Unit) -> Unit,
    onEditItem: (JSONObject, JSONObject?) -> Unit,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
    moveHint: String?,
    dragHandle: @Composable (() -> Unit) -> Unit = {},
) {
    val clipboard = LocalClipboardManager.current
    // The MutableState objects themselves are kept, not only their delegates, because the handler
    // factories below take the objects and write to them from outside this composable.
    val expandedState = remember { mutableStateOf(false) }
    val expanded by expandedState
    val menus = remember { mutableStateOf(false) }
    var showMenus by menus
    val checklistState = remember { mutableStateOf(false) }
    val checklist by checklistState
    val draggingState = remember { mutableStateOf(false) }
    var dragging by draggingState
    val drag = remember { mutableStateOf(0f) }
    var dragX by drag
    val swipe = remember { mutableStateOf<String?>(null) }
    var swipeState by swipe
    // A missing status reads as "open". Only "open" cards get swipe handling, as the early return
    // at the gesture block shows.
    val status = memo.optString("status", "open")
    val density = LocalDensity.current
    // actionWidth in pixels equals the 104.dp width of the action column. At density 2.0 that is
    // 208px, and commitDistance is 96px.
    val actionWidth = with(density) { 104.dp.toPx() }
    val commitDistance = with(density) { 48.dp.toPx() }
    // A "done" reveal rests the card shifted right by actionWidth, exposing the left-aligned
    // Complete button. An "archived" reveal shifts it left, exposing the right-aligned buttons. A
    // null reveal returns it to 0.
    val targetX = when (swipeState) {
        "done" -> actionWidth
        "archived" -> -actionWidth
        else -> 0f
    }
    // While dragging, the animation snaps along with dragX, so after release it settles from the
    // release position.
    val settledX by animateFloatAsState(targetValue = if (dragging) dragX else targetX, animationSpec = if (dragging) snap() else spring(), label = "Memo swipe reveal")
    // Reading dragX directly while dragging keeps the card exactly under the finger instead of
    // waiting for the animated value.
    val contentX = if (dragging) dragX else settledX

    // The reveal, drag and dialog are cleared whenever a request starts or ends, or the memo gets
    // a new revision. optInt gives 0 when revision is missing, so such memos reset only on pending
    // changes.
    LaunchedEffect(pending, memo.optInt("revision")) {
        swipeState = null
        dragX = 0f
        dragging = false
        showMenus = false
    }
    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))) {
        // The side is chosen from the sign of the live offset, not from swipeState, so dragging
        // back across zero flips the background. For example, contentX = -30 gives "archived" and
        // the right-aligned surfaceVariant panel.
        val target = if (contentX > 0f) "done" else "archived"
        // At an offset of exactly 0 no background is composed, so a resting card has nothing
        // behind it.
        if (contentX != 0f) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(if (target == "done") MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant),
            ) {
                Column(
                    modifier = Modifier
                        .align(if (target == "done") Alignment.CenterStart else Alignment.CenterEnd)
                        .width(104.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (target == "archived") {
                        // Clearing swipeState before onEdit makes targetX 0, so the card springs
                        // back as editing begins.
                        TextButton(
                            onClick = {
                                swipeState = null
                                onEdit()
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = !pending && swipeState == target,
                        ) {
                            Text(uiText("Edit"))
                        }
                    }
                    // Like Edit, this button is enabled only once the reveal has settled on its
                    // own side and nothing is pending. A half-dragged card can expose a button
                    // that still ignores taps.
                    TextButton(
                        onClick = if (target == "done") MemoReadingCardMarkDone(pending, onStatus, swipe, menus) else MemoReadingCardArchive(pending, onStatus, swipe, menus),
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = !pending && swipeState == target,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(if (target == "done") Icons.Default.CheckCircleOutline else Icons.Default.Archive, null)
                            Text(if (target == "done") uiText("Complete") else uiText("Archive"))
                        }
                    }
                }
            }
        }
        // The lambda form of absoluteOffset applies the shift during placement without recomposing
        // the content. Unlike offset, it is not mirrored in right-to-left layouts, so the sign of
        // targetX keeps its meaning.
        OutlinedCard(
            modifier = Modifier
                .fillMaxWidth()
                .absoluteOffset { IntOffset(contentX.roundToInt(), 0) }
                .pointerInput(memo.optString("id"), status, pending, actionWidth) {
                    if (pending || status != "open") return@pointerInput
                    // Each drag starts from the current reveal (±actionWidth), so a second swipe
                    // continues from the open position rather than from zero.
                    // A release must pass commitDistance (48dp) from zero to stay revealed, otherwise
                    // the card snaps back.
                    detectHorizontalDragGestures(
                        onDragStart = MemoReadingCardDragStart(actionWidth, draggingState, swipe, drag),
                        onDragEnd = MemoReadingCardDragEnd(commitDistance, status, drag, swipe, draggingState),
                        onDragCancel = MemoReadingCardDragCancel(swipe, draggingState),
                        onHorizontalDrag = MemoReadingCardDragChange(actionWidth, drag),
                    )
                },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The handle is given a callback that works on the same dialog state as the
                    // more button.
                    dragHandle(MemoReadingCardShowMenu(menus))
                    // The header fills a "kind / status" template with both codes passed through
                    // uiCode, and takes the row's spare width.
                    Text(
                        uiText("%1\$s / %2\$s", uiCode(memo.optString("kind")), uiCode(status)),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Box {
                        // Disabled while pending. The dialog is also hidden while pending, so
                        // options cannot be used mid-request.
                        IconButton(
                            onClick = MemoReadingCardResetAndShowMenu(swipe, menus),
                            modifier = Modifier.size(48.dp),
                            enabled = !pending,
                        ) {
                            MemoReadingCardMoreIcon(memo)()
                        }
                    }
                }
                Text(memo.optString("title"), style = MaterialTheme.typography.titleMedium)
                // Content is clipped to six lines with an ellipsis until expanded;
                // SelectionContainer lets the user select and copy text.
                SelectionContainer { Text(memo.optString("content"), maxLines = if (expanded) Int.MAX_VALUE else 6, overflow = TextOverflow.Ellipsis) }
                val content = memo.optString("content")
                // The expand toggle appears for any non-empty content, even when it already fits
                // in six lines.
                if (content.isNotEmpty()) {
                    TextButton(onClick = MemoReadingCardToggleExpanded(expandedState)) {
                        MemoReadingCardToggleLabel(expandedState)(this)
                    }
                }
                // isNull is true both for a missing key and for JSON null, so getString runs only
                // when a due_at value is present.
                if (!memo.isNull("due_at")) {
                    Text(localizedDateTime(memo.getString("due_at")), style = MaterialTheme.typography.labelSmall)
                }
                AgendaItemActions(memo, !pending)
                // The checklist shows when it was switched on from the dialog or the memo already
                // has items. checklistState is not cleared by the reset effect, so it stays on
                // across revisions.
                if (checklist || memoItems(memo).isNotEmpty()) {
                    MemoChecklist(memo, pending, onItems, onEditItem)
                }
            }
        }
    }
    // The reset effect sets showMenus to false whenever pending changes, so a dialog hidden by
    // pending does not come back when the request ends.
    if (showMenus && !pending) {
        AlertDialog(
            onDismissRequest = { showMenus = false },
            confirmButton = { TextButton(MemoReadingCardCloseMenu(menus)) { Text(uiText("Close")) } },
            title = {
                Text(
                    memo.optString("title").ifBlank { uiText("Memo options") },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    DropdownMenuItem({ Text(uiText("Ask AI")) }, MemoReadingCardAskAI(onAskAI, menus), leadingIcon = { Icon(Icons.Default.AutoAwesome, null) })
                    // The Checklist entry is offered only for memos without items, because a memo
                    // with items already shows its checklist.
                    if (memoItems(memo).isEmpty()) {
                        DropdownMenuItem({ Text(uiText("Checklist")) }, MemoReadingCardShowChecklist(menus, checklistState), leadingIcon = { Icon(Icons.Default.Checklist, null) })
                    }
                    DropdownMenuItem({ Text(uiText("Edit")) }, MemoReadingCardEdit(onEdit, menus), leadingIcon = { Icon(Icons.Default.Edit, null) })
                    // The title, content and checklist are copied.
                    DropdownMenuItem({ Text(uiText("Copy")) }, MemoReadingCardCopy(clipboard, memo, menus), leadingIcon = { Icon(Icons.Default.ContentCopy, null) })
                    // Dividers split the dialog into general actions, status actions and
                    // reordering.
                    HorizontalDivider()
                    // For "open" the menu offers Complete and Archive, for "done" Archive and
                    // Restore to open, and for "archived" only Restore to open; any other status gets
                    // Archive and Restore to open.
                    if (status == "open") DropdownMenuItem({ Text(uiText("Complete")) }, MemoReadingCardMarkDone(pending, onStatus, swipe, menus), leadingIcon = { Icon(Icons.Default.CheckCircleOutline, null) })
                    // Together with the neighbouring conditions, each status shows either one or
                    // two status entries, and never both Complete and Restore.
                    if (status != "archived") DropdownMenuItem({ Text(uiText("Archive")) }, MemoReadingCardArchive(pending, onStatus, swipe, menus), leadingIcon = { Icon(Icons.Default.Archive, null) })
                    if (status != "open") DropdownMenuItem({ Text(uiText("Restore to open")) }, OpenAction(pending, onStatus, swipe, menus), leadingIcon = { Icon(Icons.Default.Restore, null) })
                    HorizontalDivider()
                    // The move entries stay visible but greyed out when their callback is null.
                    DropdownMenuItem({ Text(uiText("Move up")) }, MoveUpAction(onMoveUp, menus), enabled = onMoveUp != null)
                    DropdownMenuItem({ Text(uiText("Move down")) }, MoveDownAction(onMoveDown, menus), enabled = onMoveDown != null)
                    // A non-null moveHint is shown as a notice under the move entries.
                    moveHint?.let {
                        Text(uiNotice(it), modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
}

// Closes the revealed action and the menu; the status only changes when nothing is pending.
internal fun choose(
    pending: Boolean,
    onStatus: (String) -> Unit,
    revealed: MutableState<String?>,
    more: MutableState<Boolean>,
    target: String,
) {
    // Setting revealed to null makes targetX 0, so the card springs back. Both states are cleared
    // even while pending, so a tap always dismisses the reveal and the dialog.
    revealed.value = null
    more.value = false
    if (!pending) onStatus(target)
}
