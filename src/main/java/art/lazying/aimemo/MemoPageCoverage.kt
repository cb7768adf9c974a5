/*
 * Records how much of a memo list has loaded; reordering needs known coverage, manual sort and an
 * empty search.
 */
package art.lazying.aimemo

enum class MemoPageCoverage {
    UNKNOWN,
    PARTIAL,
    COMPLETE;

    fun canReorder(query: MemoQuery): Boolean =
        this != UNKNOWN && query.sort == MemoSort.MANUAL && query.search.isEmpty()

    companion object {
        fun confirmed(hasMore: Boolean) = if (hasMore) PARTIAL else COMPLETE
    }
}
