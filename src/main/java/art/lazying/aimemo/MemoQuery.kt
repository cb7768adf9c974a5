/*
 * Describes a memo list request and builds its API path. The search text is URL-encoded as UTF-8,
 * and negative offsets are rejected.
 */
package art.lazying.aimemo

import java.net.URLEncoder

data class MemoQuery(
    val scope: MemoScope,
    val search: String = "",
    val sort: MemoSort = MemoSort.MANUAL,
) {
    fun path(offset: Int = 0): String {
        require(offset >= 0)
        return "/api/memos?scope=${scope.wire}" +
            "&q=${URLEncoder.encode(search, "UTF-8")}" +
            "&offset=$offset&sort=${sort.wire}"
    }
}
