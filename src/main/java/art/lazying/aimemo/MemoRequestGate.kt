/*
 * Stamps tickets with the current generation and query and checks them later; select, invalidate
 * and close bump the generation, and once close runs every check fails.
 */
package art.lazying.aimemo

class MemoRequestGate(initial: MemoQuery) {
    private var generation = 0L
    private var load = 0L
    var query = initial
        private set
    private var alive = true
    private val owner = Any()

    fun select(next: MemoQuery) {
        if (next == query) return
        query = next
        invalidate()
    }

    fun invalidate() {
        generation += 1
    }

    fun action() = MemoRequestTicket(owner, generation, query)

    fun beginLoad(): MemoRequestTicket {
        load += 1
        return MemoRequestTicket(owner, generation, query, load)
    }

    fun owns(ticket: MemoRequestTicket) =
        alive && ticket.owner === owner && ticket.generation == generation &&
            ticket.query == query

    /**
     * Action tickets carry load 0, so they pass here only before the first beginLoad.
     */
    fun accepts(ticket: MemoRequestTicket) = owns(ticket) && ticket.load == load

    fun close() {
        alive = false
        invalidate()
    }
}
