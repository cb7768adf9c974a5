/*
 * Saves and reviews an item draft of a memo checklist. Saving stores the draft with needsReview
 * set and passes the draft's mutation to mutateMemo. The draft is cleared only when the mutation's
 * callback reports success. Reviewing pages through all memos to find the latest server copy of
 * the edited memo and puts it in reviewedMemo, while the stored draft stays flagged. Both share
 * the pending ticket state and the reviewing flag, so neither starts while a write is pending or a
 * review is running. The small private getters and setters at the end read and write the Compose
 * states.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Returns without notice when there is no draft, a write is pending, a review is running or the
 * draft needs review. Otherwise every failure ends up as text in editorError.
 */
internal fun memoCollectionBrowserSaveItem(
  itemDraft: MutableState<MemoItemDraft?>,
  ticketState: MutableState<MemoRequestTicket?>,
  reviewing: MutableState<Boolean>,
  draftStore: MemoItemDraftStore,
  editorError: MutableState<String>,
  reviewedMemo: MutableState<JSONObject?>,
  editorOpen: MutableState<Boolean>,
  lifecycle: Lifecycle,
  gate: MemoRequestGate,
  scope: CoroutineScope,
  memos: MutableState<List<JSONObject>>,
  windowStore: SharedPreferences,
  undo: MutableState<MemoUndo?>,
  status: MutableState<String>,
  mutating: MutableState<Boolean>,
  coverage: MutableState<MemoPageCoverage>,
  loadedPages: MutableState<Int>,
  api: MemoApi,
  driveActions: AgendaActions?,
  query: MutableState<MemoQuery>,
): Unit {
  val draft = memoCollectionBrowserItemDraft(itemDraft) ?: return
  // A pending write ticket or a running review blocks saving, so only one request works on the
  // draft at a time.
  if (memoCollectionBrowserRequestTicket(ticketState) != null || memoCollectionBrowserReviewing(reviewing)) return
  // A draft flagged needsReview is blocked from saving until a review runs first.
  if (draft.needsReview) return
  try {
    // The mutation is built before anything is stored, so a draft that throws here is neither kept
    // as pending nor sent.
    val mutation = draft.mutation()
    // The stored copy is flagged needsReview, so an unconfirmed save can't be resent until a
    // review clears it.
    val pendingDraft = draft.copy(needsReview = true)
    // The pending draft must be stored before the mutation is sent.
    if (!keepDraft(draftStore, itemDraft, editorError, pendingDraft)) {
      // keepDraft has already written its storage message to editorError, and nothing is sent when
      // the pending copy can't be stored.
      return
    }
    // Any earlier review result is dropped before the write starts, so it is not shown beside the
    // save in flight.
    memoCollectionBrowserSetReviewedMemo(reviewedMemo, null)
    mutateMemo(
      lifecycle,
      gate,
      scope,
      ticketState,
      memos,
      windowStore,
      undo,
      status,
      mutating,
      coverage,
      loadedPages,
      api,
      driveActions,
      query,
      mutation,
    ) { mutated ->
      // Only react when the submitted draft is still the open one.
      if (memoCollectionBrowserItemDraft(itemDraft) == pendingDraft) {
        // On failure the stored draft stays flagged needsReview, so saving again needs a review
        // first.
        if (mutated) clearDraft(draftStore, itemDraft, editorOpen, reviewedMemo, editorError, pendingDraft) else memoCollectionBrowserSetEditorError(editorError, "Could not confirm this edit. Your text is kept. Review latest before saving again.")
      }
    }
  } catch (e: Exception) {
    // Only failures raised before or while starting the mutation land here; errors after launch
    // arrive through the callback.
    memoCollectionBrowserSetEditorError(
      editorError,
      "Could not save this item. Use 1 to 1,000 characters and review the latest checklist.",
    )
  }
}

/**
 * Fetches the latest server copy of the draft's memo into reviewedMemo, or sets editorError.
 * Either way the stored draft keeps needsReview set to true.
 */
internal fun memoCollectionBrowserReviewItem(
  lifecycle: Lifecycle,
  gate: MemoRequestGate,
  scope: CoroutineScope,
  itemDraft: MutableState<MemoItemDraft?>,
  ticketState: MutableState<MemoRequestTicket?>,
  reviewing: MutableState<Boolean>,
  draftStore: MemoItemDraftStore,
  editorError: MutableState<String>,
  reviewedMemo: MutableState<JSONObject?>,
  api: MemoApi,
): Unit {
  val draft = memoCollectionBrowserItemDraft(itemDraft) ?: return
  if (memoCollectionBrowserRequestTicket(ticketState) != null ||
    memoCollectionBrowserReviewing(reviewing)
  ) return
  // A stopped screen starts no review, matching the guard mutateMemo uses for writes.
  if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
  // The draft is stored flagged before any request, so a review that never finishes still leaves
  // saving blocked.
  if (!keepDraft(
      draftStore,
      itemDraft,
      editorError,
      draft.copy(needsReview = true),
    )
  ) return
  val reviewTicket = gate.action()
  // reviewing is raised before the coroutine launches, so a second call made right away returns at
  // the guard above.
  memoCollectionBrowserSetReviewing(reviewing, true)
  memoCollectionBrowserSetReviewedMemo(reviewedMemo, null)
  scope.launch {
    try {
      var offset = 0
      var latest: JSONObject? = null
      // Page through all memos, at most 50 requests, until the edited memo is found.
      for (page in 0 until 50) {
        // The ALL scope is read at the running offset, independent of the browser's current query.
        // For example, pages of 20 memos give offsets 0, 20 and 40.
        val response = api.request(MemoQuery(MemoScope.ALL).path(offset))
        coroutineContext.ensureActive()
        // Results are applied only while this review still holds its gate ticket.
        if (!gate.owns(reviewTicket)) return@launch
        // The user switched to another draft; its state must not be touched.
        if (memoCollectionBrowserItemDraft(itemDraft)?.id != draft.id) return@launch
        val loaded = memoObjects(response.getJSONArray("memos"))
        // Only the first memo whose string id matches the draft's memo id is taken.
        latest = loaded.firstOrNull { it.optString("id") == draft.memo.optString("id") }
        if (latest != null) break
        // Stopping on an empty page keeps the loop from requesting the same offset again.
        if (!response.optBoolean("has_more") || loaded.isEmpty()) break
        // The offset advances by the items received, not by a fixed page size.
        offset += loaded.size
      }
      // A local val lets the null check smart-cast.
      val terminal = latest
      // Null means the memo was on none of the pages read: the list ended, a page came back empty,
      // or 50 pages passed without a match.
      if (terminal == null) {
        memoCollectionBrowserSetEditorError(
          editorError,
          "Could not find this memo in the loaded pages. Your text is kept; close to review or try again.",
        )
        return@launch
      }
      // A revision older than the draft's is treated as a failed refresh.
      if (terminal.optInt("revision") < draft.memo.optInt("revision")) throw IllegalStateException("Older response")
      // Only a copy at least as new as the draft reaches reviewedMemo. With draft revision 4,
      // revisions 4 and 5 are accepted, while 3 throws and goes to the refresh error below.
      memoCollectionBrowserSetReviewedMemo(reviewedMemo, terminal)
    } catch (cancelled: CancellationException) {
      // Cancellation is rethrown so it is never shown as a refresh error.
      throw cancelled
    } catch (refresh: Exception) {
      // The refresh error is shown only while this review still owns its gate ticket, so a
      // superseded review stays silent.
      if (gate.owns(reviewTicket)) memoCollectionBrowserSetEditorError(
        editorError,
        memoErrorMessage(
          refresh,
          "Could not refresh this checklist. Your text is kept; try again.",
        ),
      )
    } finally {
      // Runs on early returns and cancellation too, so reviewing never stays true.
      memoCollectionBrowserSetReviewing(reviewing, false)
    }
  }
}

/**
 * These accessors and setters only read or write the state's value. The two functions above use
 * them instead of touching value directly.
 */
private fun memoCollectionBrowserItemDraft(state: MutableState<MemoItemDraft?>) = state.value

private fun memoCollectionBrowserRequestTicket(state: MutableState<MemoRequestTicket?>) = state.value

private fun memoCollectionBrowserReviewing(state: MutableState<Boolean>) = state.value

private fun memoCollectionBrowserSetReviewing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun memoCollectionBrowserSetReviewedMemo(state: MutableState<JSONObject?>, value: JSONObject?) {
  state.value = value
}

private fun memoCollectionBrowserSetEditorError(state: MutableState<String>, value: String) {
  state.value = value
}
