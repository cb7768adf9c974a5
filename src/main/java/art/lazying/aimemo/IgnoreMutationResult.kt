package art.lazying.aimemo

// No-op default callback for memo mutations.
internal object IgnoreMutationResult : (Boolean) -> Unit { override fun invoke(value: Boolean) = Unit }
