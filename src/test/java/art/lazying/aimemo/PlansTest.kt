/*
 * Walks a signed-in user from Settings to the plans page and checks the free plan, its monthly
 * usage line and the paid tiers. It then shows that while billing is unavailable no subscribe
 * button appears, and that refresh and restore each reload the account's entitlement from the stub
 * backend.
 */
package art.lazying.aimemo

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlansTest {
    @get:Rule(order = 0)
    val stub = StubBackendRule()

    @get:Rule(order = 1)
    val app = appRule()

    /** Robolectric has no Play Store: the library answers that billing is unavailable. */
    private fun playUnavailableNotice() = app.waitUntil(60_000) {
        !app.gone("Google Play Billing is unavailable. Try again later.") || !app.gone("Could not check existing Google Play subscriptions.")
    }

    @Test
    fun plansShowTheAccountAndPlayBeingUnavailableAndRefreshAndRestoreRunAgain() {
        app.signedIn(stub.backend)
        app.click("Settings")
        app.click("Plans & purchases")
        app.waitForText("Current plan: Free")
        app.waitForText("AI: 0 / 30 used this month")
        app.waitForText("1500 AI replies / month")
        app.waitForText("Unlimited AI replies")
        playUnavailableNotice()
        assertTrue(app.gone("Subscribe to", substring = true))
        // Each press must add its own load: refresh lifts the count above before, and restore
        // above before plus one. A single shared reload would therefore fail the second wait.
        fun loads() = stub.backend.log.count { it == "GET /billing/me?provider=google" }
        val before = loads()
        app.click("Refresh prices and entitlement", timeout = 60_000)
        app.waitUntil(10_000) { loads() > before }
        app.click("Restore purchases", timeout = 60_000)
        app.waitUntil(10_000) { loads() > before + 1 }
        playUnavailableNotice()
    }
}
