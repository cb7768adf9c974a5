package art.lazying.aimemo

/** Callback that does nothing. */
internal object AuthScreenNoOpAction : Function0<Unit> {
    /**
     * Being an object, every caller shares one instance, and invoking it has no effect.
     */
    override fun invoke() {}
}
