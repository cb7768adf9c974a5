/*
 * Display data for one plan, with prices held as strings.
 */
package art.lazying.aimemo

data class SubscriptionPlan(
  val id: String,
  val name: String,
  val monthlyPrice: String,
  val annualPrice: String,
  val summary: String,
  val bullets: List<String>)
