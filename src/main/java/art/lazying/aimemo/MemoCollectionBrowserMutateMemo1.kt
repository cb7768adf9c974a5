package art.lazying.aimemo

// No-op default callback for memo mutations.
internal object MemoCollectionBrowserMutateMemo1 : (Boolean) -> Unit { override fun invoke(value: Boolean) = Unit }
