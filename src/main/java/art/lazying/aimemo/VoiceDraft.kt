/*
 * Identifies one voice draft by its mode and attached memo references.
 */
package art.lazying.aimemo

data class VoiceDraft(
  val id: String,
  val mode: String,
  val memoRefs: List<MemoReference> = emptyList(),
)
