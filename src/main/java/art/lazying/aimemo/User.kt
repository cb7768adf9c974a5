/*
 * Holds a user's ID, optional email and display name, and provider.
 */
package art.lazying.aimemo

data class User(
  val id: String,
  val email: String?,
  val displayName: String?,
  val provider: String,
)
