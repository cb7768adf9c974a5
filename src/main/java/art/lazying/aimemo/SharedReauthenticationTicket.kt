/*
 * Created by begin; its id becomes the generation that later calls compare against.
 */
package art.lazying.aimemo

data class SharedReauthenticationTicket(
    val id: String,
    val session: SharedLinkSession,
    val created: Long,
)
