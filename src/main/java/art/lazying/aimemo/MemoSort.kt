/*
 * Lists sort orders with wire names and display labels; from maps an unknown or null wire value to
 * MANUAL.
 */
package art.lazying.aimemo

enum class MemoSort(val wire: String, val label: String) {
    MANUAL("manual", "Manual"),
    UPDATED("updated", "Recently edited"),
    CREATED("created", "Newest first"),
    TITLE("title", "Title");

    companion object {
        fun from(value: String?) = entries.firstOrNull { it.wire == value } ?: MANUAL
    }
}
