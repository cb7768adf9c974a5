/*
 * Stateless provider that always yields null instead of an AgendaActions instance.
 */
package art.lazying.aimemo

private object DefaultAgendaActionsProvider : () -> AgendaActions? {
    override fun invoke(): AgendaActions? = null
}
