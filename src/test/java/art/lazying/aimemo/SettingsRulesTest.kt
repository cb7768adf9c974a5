/*
 * Checks the settings rules without any UI: the Play purchase policy, the billing benefit catalog
 * and billing texts, AI choice validation and parsing, and account linking. The linking tests
 * share one setup: signedInStore saves a fresh session in a TokenStore.
 * SharedAccountReauthentication and SharedAccountLink then take that store plus a clock lambda
 * reading a local now. Each test crosses the time limits by adding to now instead of sleeping.
 * SharedAccountLink also takes a request lambda whose reply the test swaps between steps.
 */
package art.lazying.aimemo

import android.content.Context
import art.lazying.aimemo.stub.StubAndroidKeyStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @Test
    fun purchasePolicy() {
        // A purchase session is owned only when both ids are present and equal and the session is
        // not closed.
        assertTrue(PlayPurchasePolicy.ownsSession("a", "a", closed = false))
        assertFalse(PlayPurchasePolicy.ownsSession("a", "a", closed = true))
        assertFalse(PlayPurchasePolicy.ownsSession("a", null, closed = false))
        // Buying needs the server flag on and the local purchase flag off.
        assertTrue(PlayPurchasePolicy.canBuy(serverEnabled = true, localPurchase = false))
        assertFalse(PlayPurchasePolicy.canBuy(serverEnabled = true, localPurchase = true))

        // A non-blank first value wins and a blank one falls back to the second. A null first
        // value paired with staging throws.
        assertEquals("test", PlayPurchasePolicy.environment("test", "live"))
        assertEquals("live", PlayPurchasePolicy.environment(" ", "live"))
        assertTrue(runCatching { PlayPurchasePolicy.environment(null, "staging") }.isFailure)

        // A yearly plan with a one-year period and a count of 1 passes. A period that does not
        // match the interval, a count of 2, a zero in the fifth argument or true in the sixth each
        // reject it.
        assertTrue(PlayPurchasePolicy.regularPrice("year", "P1Y", 1, true, 1, false, false))
        assertFalse(PlayPurchasePolicy.regularPrice("month", "P1Y", 1, true, 1, false, false))
        assertFalse(PlayPurchasePolicy.regularPrice("month", "P1M", 2, true, 1, false, false))
        assertFalse(PlayPurchasePolicy.regularPrice("month", "P1M", 1, true, 0, false, false))
        assertFalse(PlayPurchasePolicy.regularPrice("month", "P1M", 1, true, 1, true, false))

        // upgrade fixes every monthlyUpgrade argument to a passing case: expiry 11 after 10, new
        // price 2 above old 1, both intervals month, both currencies USD. Each call below changes
        // one of them.
        fun upgrade(expires: Long = 11, newMicros: Long = 2, newInterval: String = "month", currency: String = "USD") =
            PlayPurchasePolicy.monthlyUpgrade(true, expires, 10, 1, true, "p", "p", true, "USD", currency, 1, newMicros, "month", newInterval, false)
        assertTrue(upgrade())
        // An expiry equal to 10 fails, so the expiry must be strictly later; an equal price, a
        // yearly new interval or another currency also fail.
        assertFalse(upgrade(expires = 10))
        assertFalse(upgrade(newMicros = 1))
        assertFalse(upgrade(newInterval = "year"))
        assertFalse(upgrade(currency = "EUR"))
    }

    @Test
    fun benefitCatalog() {
        // A null limit is written as JSON null, so the key is present but holds no number.
        fun entry(tier: Any, unlimited: Any, limit: Any?) = JSONObject().put("tier", tier).put("unlimited", unlimited)
            .put("monthly_ai_limit", limit ?: JSONObject.NULL)
        val catalog = BillingBenefitCatalog.from(JSONArray(listOf(entry("free", false, 0), entry("employee", false, 1500), entry("boss", true, null))))
        // Lookups ignore case and follow aliases: creator reads the employee row and entrepreneur
        // the boss row. Personal and unknown tiers give null.
        assertEquals(0L, catalog.benefit("FREE")?.monthlyAiLimit)
        assertEquals(1500L, catalog.benefit("creator")?.monthlyAiLimit)
        assertTrue(catalog.benefit("entrepreneur")!!.unlimited)
        assertNull(catalog.benefit("personal"))
        assertNull(catalog.benefit("gold"))
        // One bad entry empties the whole catalog.
        assertNull(BillingBenefitCatalog.from(JSONArray(listOf(entry("free", false, 5), entry("boss", true, 10)))).benefit("free"))
        // A limit of 5.0 or -1, or no limit key at all, is refused. A limited tier needs a whole,
        // non-negative number, and an unlimited tier must carry none.
        assertNull(BillingBenefitCatalog.from(JSONArray(listOf(entry("free", false, 5.0)))).benefit("free"))
        assertNull(BillingBenefitCatalog.from(JSONArray(listOf(entry("free", false, -1)))).benefit("free"))
        assertNull(BillingBenefitCatalog.from(JSONArray(listOf(JSONObject().put("tier", "free").put("unlimited", false)))).benefit("free"))
        // Two entries for one tier give no answer.
        assertNull(BillingBenefitCatalog.from(JSONArray(listOf(entry("creator", false, 1), entry("employee", false, 2)))).benefit("employee"))
    }

    @Test
    fun billingPresentation() {
        // Tier names follow the same aliases in any case, and names without an alias are
        // capitalised.
        assertEquals("Creator", displayTierName("employee"))
        assertEquals("Entrepreneur", displayTierName("Boss"))
        assertEquals("Personal", displayTierName("personal"))
        assertEquals("$9 charged monthly. Renews monthly until canceled.", billingChargeDisclosure("$9", BillingInterval.MONTHLY, false))
        assertEquals("$90 charged for a full year. Renews annually until canceled.", billingChargeDisclosure("$90", BillingInterval.ANNUAL, false))
        assertEquals(
            "Google Play confirms the upgrade price difference. Then $9 per month, renewing automatically.",
            billingChargeDisclosure("$9", BillingInterval.MONTHLY, true),
        )
        // The allowance message and the quota code both count as quota errors, but the bare word
        // quota does not.
        assertTrue(isAccountQuotaError("Your Monthly AI allowance is used up."))
        assertTrue(isAccountQuotaError("AI_QUOTA_EXCEEDED"))
        assertFalse(isAccountQuotaError("quota"))
        assertTrue(billingOwnershipConflict("billing_purchase_already_owned"))
        assertFalse(billingOwnershipConflict(null))
        // With no server text, the ownership summary appears only on a conflict. The known
        // linked-subscription sentence is shortened, and any other text passes through unchanged
        // even when a conflict is flagged.
        assertEquals(BILLING_OWNERSHIP_SUMMARY, billingStatusSummary(null, ownershipConflict = true))
        assertNull(billingStatusSummary(null, ownershipConflict = false))
        assertEquals(
            "Subscription found. Restore or manage it; do not buy again.",
            billingStatusSummary("An existing Google Play subscription is linked to this device. Manage or restore it instead of buying again.", false),
        )
        assertEquals("Other text", billingStatusSummary("Other text", true))
    }

    @Test
    fun aiChoices() {
        // payload stamps the current disclosure version and writes models only when some were
        // chosen.
        val payload = AISelection("openai", listOf("deepseek"), mapOf("openai" to "gpt-4o")).payload()
        assertEquals(AI_PREFERENCE_DISCLOSURE, payload.getString("disclosure_version"))
        assertEquals("gpt-4o", payload.getJSONObject("models").getString("openai"))
        assertFalse(AISelection("openai", emptyList()).payload().has("models"))
        // An unknown provider, the primary repeated as a fallback, a duplicate fallback and the
        // model entry in the last case each make payload throw.
        assertTrue(runCatching { AISelection("gemini", emptyList()).payload() }.isFailure)
        assertTrue(runCatching { AISelection("openai", listOf("openai")).payload() }.isFailure)
        assertTrue(runCatching { AISelection("openai", listOf("codex", "codex")).payload() }.isFailure)
        assertTrue(runCatching { AISelection("codex", emptyList(), mapOf("codex" to "x")).payload() }.isFailure)

        val providers = listOf(
            AIProvider("openai", "OpenAI", "", true, "", listOf(AIModel("gpt-4o", "gpt-4o", "", true, ""), AIModel("o9", "o9", "", false, "soon"))),
            AIProvider("codex", "Codex", "", true, ""),
            AIProvider("local", "Local", "", false, "down"),
            AIProvider("aginti", "AgInTi", "", true, ""),
        )
        val preferences = AIPreferences(AISelection("openai", emptyList()), providers, true, AI_PREFERENCE_DISCLOSURE)
        // A save needs an available primary, available fallbacks, an available model and the
        // current disclosure version. The unready o9 model, the down provider and the aginti
        // primary are all refused.
        assertTrue(preferences.canSave(AISelection("openai", listOf("codex"), mapOf("openai" to "gpt-4o"))))
        assertFalse(preferences.canSave(AISelection("openai", emptyList(), mapOf("openai" to "o9"))))
        assertFalse(preferences.canSave(AISelection("local", emptyList())))
        assertFalse(preferences.canSave(AISelection("aginti", emptyList())))
        assertFalse(preferences.canSave(AISelection("openai", listOf("local"))))
        // A different accepted disclosure version blocks even an otherwise valid choice.
        assertFalse(preferences.copy(disclosureVersion = "2027-01-01").canSave(AISelection("openai", emptyList())))

        // This reply leaves out most fields: no accepted flag, no provider availability, and a
        // model with only an id and a null reason.
        val read = AIPreferences.from(JSONObject().put("disclosure_version", AI_PREFERENCE_DISCLOSURE)
            .put("preferences", JSONObject().put("provider", "openai").put("fallback_providers", JSONArray(listOf("codex"))))
            .put("providers", JSONArray(listOf(JSONObject().put("id", "openai").put("label", "OpenAI")
                .put("models", JSONArray(listOf(JSONObject().put("id", "gpt-4o").put("reason", JSONObject.NULL))))))))
        assertFalse(read.accepted)
        assertFalse(read.providers.single().available)
        // Missing model fields fill in: the id serves twice, the text is empty, the flag is true
        // and the null reason becomes empty.
        assertEquals(AIModel("gpt-4o", "gpt-4o", "", true, ""), read.providers.single().models.single())
        // A reply holding only an empty providers list fails to parse.
        assertTrue(runCatching { AIPreferences.from(JSONObject().put("providers", JSONArray())) }.isFailure)
    }

    /** The session store is the link storage: signed in as a fresh session each call. */
    private fun signedInStore(): TokenStore {
        // The keystore stub goes in before the store is built, and a random user id gives each
        // call a distinct account.
        StubAndroidKeyStore.install()
        val store = TokenStore(appContext)
        store.saveSession(AuthResponse("bearer", User(UUID.randomUUID().toString(), "ada@example.com", "Ada", "password")))
        return store
    }

    private val key = "k".repeat(43)

    @Test
    fun linkAttemptsAreStoredSealedAndBelongToTheirSession() {
        val store = signedInStore()
        val session = store.linkSession()!!
        val attempt = SharedLinkAttempt(UUID.randomUUID().toString(), session, key, 1_000, UUID.randomUUID().toString())
        // A JSON round trip must give an equal attempt; a short key or a non-UUID attempt id
        // throws on read.
        assertEquals(attempt, SharedLinkAttempt.from(attempt.toJson()))
        assertTrue(runCatching { SharedLinkAttempt.from(attempt.copy(completionKey = "short").toJson()) }.isFailure)
        assertTrue(runCatching { SharedLinkAttempt.from(attempt.copy(attemptId = "not-a-uuid").toJson()) }.isFailure)
        assertTrue(sharedLoginAttemptFresh(1_000, 600_999))
        assertFalse(sharedLoginAttemptFresh(1_000, 601_000))
        assertFalse(sharedLoginAttemptFresh(2_000, 1_000))

        store.saveAccountLink(attempt)
        // All stored preference values are joined into one string, and the raw key must appear
        // nowhere in it.
        val saved = appContext.getSharedPreferences("aimemo_session", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(saved.contains(key))
        assertEquals(attempt, store.loadAccountLink())
        // Clearing takes effect only with the attempt's own generation: a random one leaves it,
        // the matching one removes it.
        store.clearAccountLink(UUID.randomUUID().toString())
        assertNotNull(store.loadAccountLink())
        store.clearAccountLink(attempt.generation)
        assertNull(store.loadAccountLink())
        // Each saved session is a new generation; signing out ends the link.
        store.saveSession(AuthResponse("bearer", User(session.accountId, "ada@example.com", "Ada", "password")))
        // Saving the same account again still gives a different link session, so earlier attempts
        // no longer match it.
        assertFalse(store.linkSession() == session)
        store.saveAccountLink(attempt)
        // clearSession drops both the link session and any saved attempt.
        store.clearSession()
        assertNull(store.linkSession())
        assertNull(store.loadAccountLink())
    }

    @Test
    fun reverificationIsOnceOnlyShortLivedAndForTheSameAccount() {
        val store = signedInStore()
        val session = store.linkSession()!!
        var now = 10_000L
        val reauthentication = SharedAccountReauthentication(store) { now }
        val ticket = reauthentication.begin()
        val response = AuthResponse("fresh", store.loadUser()!!)
        // 299,999 ms after begin is still inside the window, so a proof is issued. It holds for
        // this session and generation but no longer 300,000 ms later.
        now += 299_999
        val proof = reauthentication.proof(ticket, response)
        assertTrue(proof.validFor(session, now))
        assertFalse(proof.validFor(session.copy(generation = UUID.randomUUID().toString()), now))
        assertFalse(proof.validFor(session, now + 300_000))
        // A ticket yields at most one proof; the second call throws.
        assertTrue(runCatching { reauthentication.proof(ticket, response) }.isFailure)

        val late = reauthentication.begin()
        // 300,000 ms after begin the ticket has expired and is no longer current.
        now += 300_000
        assertTrue(reauthentication.expired(late))
        assertFalse(reauthentication.current(late))

        val other = reauthentication.begin()
        val wrong = runCatching { reauthentication.proof(other, response.copy(user = response.user.copy(id = UUID.randomUUID().toString()))) }
        assertEquals(LINK_WRONG_ACCOUNT, wrong.exceptionOrNull()?.message)
        val moved = reauthentication.begin()
        // Saving a session after begin makes the ticket no longer owned.
        store.saveSession(response)
        assertFalse(reauthentication.ownsOperation(moved))
    }

    @Test
    fun linkingRefusesWhatTheServerMustNotAnswer() = runBlocking {
        val store = signedInStore()
        val owner = store.loadUser()!!.id
        var now = 1_000L
        var reply: (String) -> JSONObject = { JSONObject() }
        // reply alone decides each server answer by path, and now drives the clock.
        val link = SharedAccountLink(store, { path, _, _ -> reply(path) }, {}, { now })
        val status = JSONObject().put("account_id", owner).put("enabled", true).put("linked", false)
        val started = JSONObject().put("attempt_id", UUID.randomUUID().toString()).put("open_url", "https://auth.maplecrest.example/auth/maplecrest/open")
        // Sets a normal status and start answer and asserts a pending attempt, the starting point
        // for the steps below.
        suspend fun pending() {
            reply = { if (it.endsWith("status")) status else started }
            link.refreshStatus()
            link.start {}
            assertTrue(link.state.pending)
        }

        // A status naming another account is refused and reported as unavailable.
        reply = { JSONObject(status.toString()).put("account_id", UUID.randomUUID().toString()) }
        link.refreshStatus()
        assertEquals("Login link status unavailable. Refresh to try again.", link.state.message)

        // An open URL with a port is refused: nothing pends and no attempt is saved.
        reply = { if (it.endsWith("status")) status else JSONObject(started.toString()).put("open_url", "https://auth.maplecrest.example:8443/auth/maplecrest/open") }
        link.refreshStatus()
        link.start {}
        assertFalse(link.state.pending)
        assertNull(store.loadAccountLink())

        // This start failure marks the status as needing reauthentication. A start answer with no
        // attempt fields then saves nothing.
        reply = { if (it.endsWith("status")) status else throw IllegalStateException("Use the original login method") }
        link.start {}
        assertEquals(true, link.state.status?.reauthenticationRequired)
        reply = { status }
        link.start {}
        assertNull(store.loadAccountLink())

        pending()
        // A complete reply of this shape leaves the link pending. The already-linked error that
        // follows ends it and clears the saved attempt.
        reply = { JSONObject().put("status", "complete").put("linked", true).put("user", JSONObject().put("id", owner)).put("access_token", "x") }
        link.complete(key)
        assertTrue(link.state.pending)
        reply = { throw IllegalStateException("This login is already linked") }
        link.complete(key)
        assertFalse(link.state.pending)
        assertNull(store.loadAccountLink())

        pending()
        // 600,000 ms after start the attempt is stale, so checkExpiry clears it and reports the
        // expiry.
        now += 600_000
        link.checkExpiry()
        assertEquals("Linking expired. Your AiMemo account is unchanged. Start again when ready.", link.state.message)
        assertNull(store.loadAccountLink())
    }
}
