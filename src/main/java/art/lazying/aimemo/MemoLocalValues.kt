/*
 * String key-value storage; commit writes a batch and reports success.
 */
package art.lazying.aimemo

interface MemoLocalValues {
    fun commit(values: Map<String, String>): Boolean

    fun get(key: String): String?
}
