/*
 * Renders the subscription screen for one login token: it shows the current plan and AI usage,
 * lets the user pick a billing interval and a tier, and starts a purchase, upgrade, restore or
 * refresh through a PlayBillingStore. The store is created once per token and read on every
 * recomposition for tiers, plans, usage, busy flags and messages. The local selection, the
 * sign-out confirmation and the details toggle live in remembered state keyed to the same token,
 * so changing the token resets them together with the store. A DisposableEffect ties the store to
 * the lifecycle: it refreshes on entry and on each resume, and closes the store when the panel
 * leaves composition. An ownership conflict reveals a sign-out path that goes through a
 * confirmation dialog before onSignOut runs.
 */
package art.lazying.aimemo

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

// Walks the ContextWrapper chain to find the hosting Activity.
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * Composable panel for one token; user supplies the email, display name and provider whenever
 * store.accountIdentity is null or lacks them, and onSignOut runs only after the confirmation
 * dialog is accepted.
 */
@Composable
fun SubscriptionPanel(token: String, repo: AuthRepository, user: User?, onSignOut: () -> Unit) {
    val context = LocalContext.current
    // Decides whether Restore and Refresh are stacked in a column or placed side by side in a row
    // further down.
    val largeText = needsLargeTextLayout(LocalDensity.current.fontScale)
    val owner = LocalLifecycleOwner.current
    val uriHandler = LocalUriHandler.current
    // Keyed on token, so a new token builds a new store; the DisposableEffect is keyed on the
    // store, so it restarts and closes the old one.
    val store = remember(token) { PlayBillingStore(context, token, repo) }
    // Starts from BillingPlanSelection's defaults and is rebuilt from scratch whenever the token
    // changes.
    var selection by remember(token) { mutableStateOf(BillingPlanSelection()) }
    var confirmingSignOut by remember(token) { mutableStateOf(false) }
    var technicalDetailsExpanded by remember(token) { mutableStateOf(false) }
    // May be null before the account is loaded, which is why every identity line below falls back
    // to user.
    val status = store.accountIdentity
    // singleOrNull yields null both when no plan matches and when more than one matches; either
    // way the buy button is disabled and the generic renewal text is shown.
    val selectedPlan = store.plans.singleOrNull { selection.matches(it.tier, it.interval) }
    // Summary shown in the main area; the raw store.message reappears under the details section
    // only when it differs from this text.
    val displayedMessage = billingStatusSummary(store.message, store.ownershipConflict)
    // Restarts if either the store or the lifecycle owner changes, so the observer is never left
    // attached to a stale owner.
    DisposableEffect(store, owner) {
        // Refresh entitlement whenever the screen comes back to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) store.refresh()
        }
        owner.lifecycle.addObserver(observer)
        // Refreshes once right away, so prices and entitlement load even before any resume event
        // arrives.
        store.refresh()
        // The observer is removed before close, so a later resume cannot call refresh on a store
        // that is already closed.
        onDispose { owner.lifecycle.removeObserver(observer); store.close() }
    }
    // One tier of the plan list: its name, AI allowance and price for the chosen interval.
    @Composable
    fun planRowContent(selected: Boolean, tier: String, plan: PlayPlan?, onClick: () -> Unit) {
        // selectable on the whole row makes the full row the click and accessibility target with
        // radio semantics.
        Row(
            Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick = null leaves the radio purely visual; clicks are handled by the row's
            // selectable modifier.
            RadioButton(selected, onClick = null)
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(uiText(displayTierName(tier)), style = MaterialTheme.typography.bodyLarge)
                // Shown only when the catalog knows this tier; an unlimited benefit wins over the
                // monthly limit.
                store.benefitCatalog.benefit(tier)?.let {
                    Text(if (it.unlimited) uiText("Unlimited AI replies") else uiMonthlyAllowance(it.monthlyAiLimit), style = MaterialTheme.typography.bodySmall)
                }
                // Tagged only after the account has loaded, so the store's tier is never marked
                // current before it is verified.
                if (store.accountLoaded && tier == store.tier) Text(uiText("Current plan"), style = MaterialTheme.typography.labelSmall)
            }
            when {
                // The price suffix follows the plan's own interval: a plan whose interval is
                // "year" reads "price / year", and any other interval reads "price / month".
                plan != null -> Text(uiText(if (plan.interval == "year") "%1\$s / year" else "%1\$s / month", plan.price))
                // The free tier with no plan shows no price at all, while a paid tier without a
                // matching plan says the price is unavailable.
                tier != "free" -> Text(uiText("Price unavailable"), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(if (store.accountLoaded) uiText("Current plan: %1\$s", uiText(displayTierName(store.tier))) else uiText("Current plan: Not verified"), style = MaterialTheme.typography.titleSmall)
                (status?.email ?: user?.email ?: status?.displayName ?: user?.displayName)?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                // The allowance lines appear only once usage is known; missing counts print as
                // "--", so used 3 with no limit reads "3 / -- used".
                store.usage?.let { usage ->
                    if (store.environment == "test") Text(uiText("Test allowance (Google Play sandbox)"), style = MaterialTheme.typography.labelSmall)
                    val allowance = if (usage.unlimited) uiText("AI allowance: unlimited") else uiText("AI: %1\$s / %2\$s used this month", usage.used?.toString() ?: "--", usage.limit?.toString() ?: "--")
                    Text(allowance, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Text(uiText("Choose a plan"), style = MaterialTheme.typography.titleSmall)
        // Segments follow the enum's declaration order; itemShape(index, size) rounds only the two
        // outer ends.
        val intervals = BillingInterval.entries
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            intervals.forEachIndexed { index, candidate ->
                SegmentedButton(
                    selected = selection.interval == candidate,
                    onClick = { selection = selection.withInterval(candidate) },
                    shape = SegmentedButtonDefaults.itemShape(index, intervals.size),
                ) { Text(intervalLabel(candidate)) }
            }
        }
        if (store.environment == "test") {
            Text(uiText("Google Play test mode. Test payments only; no production access."), style = MaterialTheme.typography.bodySmall)
        }
        // Catalog tiers and tiers that have plans are merged, deduplicated and ordered free,
        // personal, employee, boss. Unknown tiers get indexOf -1 and sort first in their original
        // order, so ["boss", "free", "x"] becomes ["x", "free", "boss"].
        val displayedTiers = (store.catalogTiers + store.plans.map(PlayPlan::tier))
            .distinct()
            .sortedWith(compareBy { listOf("free", "personal", "employee", "boss").indexOf(it) })
        // With no tiers at all, the message depends on busy: loading while a request runs,
        // otherwise a prompt to refresh.
        if (displayedTiers.isEmpty()) {
            Text(
                if (store.busy) uiText("Loading plans...") else uiText("Plans unavailable. Refresh prices to check again."),
                style = MaterialTheme.typography.bodySmall,
            )
        } else OutlinedCard(Modifier.fillMaxWidth()) {
            // selectableGroup lets accessibility services treat the rows as a single radio group.
            Column(Modifier.selectableGroup()) {
                displayedTiers.forEachIndexed { index, tier ->
                    val plan = store.plans.singleOrNull { it.tier == tier && it.interval == selection.interval.wire }
                    val selected = selection.tier == tier
                    Surface(color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface) { planRowContent(selected, tier, plan) { selection = selection.withTier(tier) } }
                    // Dividers go only between rows, never after the last one.
                    if (index != displayedTiers.lastIndex) HorizontalDivider()
                }
            }
        }
        // The limits disclaimer is printed once if at least one displayed tier has a known
        // benefit.
        if (displayedTiers.any { store.benefitCatalog.benefit(it) != null }) Text(uiText("Per-request, safety, rate and provider limits apply."), style = MaterialTheme.typography.bodySmall)
        // Warns when the chosen tier has no catalog benefit, for example when it came only from
        // the store's plans.
        selection.tier?.let { tier ->
            if (store.benefitCatalog.benefit(tier) == null) Text(uiText("AI allowance unavailable. Refresh prices to check again."), style = MaterialTheme.typography.bodySmall)
        }
        Text(uiText("Manual notes are included. AI subscriptions are optional."), style = MaterialTheme.typography.bodySmall)
        // With a resolved plan, the disclosure gets its price, interval and whether it counts as
        // an upgrade; otherwise Free gets a note about existing subscriptions and any other tier
        // gets the generic renewal text.
        selectedPlan?.let { Text(localizedBillingChargeDisclosure(it.price, selection.interval, store.canUpgrade(it)), style = MaterialTheme.typography.bodySmall) }
            ?: Text(if (selection.tier == "free") uiText("Selecting Free does not cancel an existing subscription.") else uiText("Subscriptions renew automatically. Annual plans bill a full year."), style = MaterialTheme.typography.bodySmall)
        // Enabled only with a single resolved plan, permission to buy or upgrade, no request in
        // progress and a hosting Activity found through the wrapper chain; the click looks up the
        // Activity again and does nothing if it is gone.
        Button({ selectedPlan?.let { context.activity()?.let { activity -> store.buy(activity, it) } } }, Modifier.fillMaxWidth(), enabled = selectedPlan != null && (store.canBuy || store.canUpgrade(selectedPlan)) && !store.busy && context.activity() != null) { Text(when {
            // Labels are checked in order: no tier, Free, no price, upgrade, then plain subscribe.
            selection.tier == null -> uiText("Select a plan")
            selection.tier == "free" -> uiText("Free plan selected")
            selectedPlan == null -> uiText("Price unavailable")
            store.canUpgrade(selectedPlan) -> uiText("Upgrade to %1\$s", uiText(displayTierName(selectedPlan.tier)))
            else -> uiText("Subscribe to %1\$s", uiText(displayTierName(selectedPlan.tier)))
        }) }
        Text(uiText("Confirm in Google Play. Cancel in the purchase store; deleting AiMemo or your account does not cancel a subscription."), style = MaterialTheme.typography.bodySmall)
        // The progress bar is tied to the same busy flag that disables the action buttons.
        if (store.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        displayedMessage?.let { Text(uiNotice(it), style = MaterialTheme.typography.bodySmall) }
        if (store.ownershipConflict) {
            // Skips this line when the summary message already says exactly the same thing, so it
            // is not printed twice.
            if (displayedMessage != "Purchase linked to another AiMemo login. Do not pay again.") {
                Text(uiText("Purchase linked to another AiMemo login. Do not pay again."), style = MaterialTheme.typography.bodySmall)
            }
            // Opens the confirmation dialog instead of signing out directly.
            OutlinedButton({ confirmingSignOut = true }, Modifier.fillMaxWidth(), enabled = !store.busy) { Text(uiText("Sign in to correct account")) }
            // Opens a mail link to support through the platform's URI handler.
            TextButton({ uriHandler.openUri("mailto:support@notes-app.example") }) { Text(uiText("Contact support")) }
        }
        // Large text stacks the two buttons at full width; otherwise they share one row with equal
        // weights.
        if (largeText) Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Restore also requires the store's canRestore flag, unlike Refresh, which only waits
            // for idle.
            OutlinedButton({ store.restore() }, Modifier.fillMaxWidth(), enabled = !store.busy && store.canRestore) { Text(uiText("Restore purchases")) }
            TextButton({ store.refresh() }, Modifier.fillMaxWidth(), enabled = !store.busy) { Text(uiText("Refresh prices and entitlement")) }
        } else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ store.restore() }, Modifier.weight(1f), enabled = !store.busy && store.canRestore) { Text(uiText("Restore purchases")) }
            TextButton({ store.refresh() }, Modifier.weight(1f), enabled = !store.busy) { Text(uiText("Refresh prices and entitlement")) }
        }
        // One management link per provider the store reports; any provider other than google or
        // apple falls back to the support mail link.
        store.managementProviders.forEach { provider ->
            val url = when (provider) {
                "google" -> "https://play.google.com/store/account/subscriptions?package=art.lazying.aimemo"
                "apple" -> "https://apps.apple.com/account/subscriptions"
                else -> "mailto:support@notes-app.example"
            }
            TextButton({ uriHandler.openUri(url) }) { Text(when (provider) {
                "google" -> uiText("Manage in Google Play")
                "apple" -> uiText("Manage in App Store")
                else -> uiText("Subscription support")
            }) }
        }
        // Toggles the details section; the icon and its content description both follow the same
        // flag.
        TextButton({ technicalDetailsExpanded = !technicalDetailsExpanded }) {
            Text(uiText("Account & recovery details"))
            Icon(
                if (technicalDetailsExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (technicalDetailsExpanded) {
                    uiText("Collapse details")
                } else {
                    uiText("Expand details")
                },
            )
        }
        if (technicalDetailsExpanded) {
            // Shows the raw store message only when it differs from the summary already displayed
            // above.
            store.message?.takeIf { it != displayedMessage }?.let {
                Text(uiNotice(it), style = MaterialTheme.typography.bodySmall)
            }
            if (store.ownershipConflict) {
                Text(
                    uiText("Restore does not transfer a purchase to another AiMemo account."),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            (status?.displayName ?: user?.displayName)?.takeIf { it.isNotBlank() }?.let { Text(it) }
            // The short account id is shown only when the identity provides one.
            status?.shortId?.let { Text(uiText("AiMemo account: %1\$s", it), style = MaterialTheme.typography.bodySmall) }
            (status?.provider ?: user?.provider)?.let { Text(uiText("Sign-in: %1\$s", it), style = MaterialTheme.typography.bodySmall) }
            Text(uiText("This AiMemo login is separate from your Google Play payer and app download."), style = MaterialTheme.typography.bodySmall)
            // Tri-state: a null identity or a null flag both read as status unavailable.
            val linkStatus = when (status?.sharedLoginLinked) {
                true -> uiText("LazyingArt login linked.")
                false -> uiText("LazyingArt login not linked.")
                null -> uiText("Login link status unavailable.")
            }
            Text(linkStatus, style = MaterialTheme.typography.bodySmall)
            Text(
                uiText("AI access belongs to this AiMemo account. AiMemo cannot display your Google Play payer. Shared login does not combine subscriptions."),
                style = MaterialTheme.typography.bodySmall,
            )
            // The details view adds reserved and remaining counts, with "--" for any missing
            // value; unlimited usage shows a no-cap note instead.
            store.usage?.let { usage ->
                val usageText = if (usage.unlimited) {
                    uiText("No monthly AI cap. Safety and rate limits still apply.")
                } else {
                    uiText(
                        "AI: %1\$s in progress; %2\$s remaining",
                        usage.reserved?.toString() ?: "--",
                        usage.remaining?.toString() ?: "--",
                    )
                }
                Text(usageText, style = MaterialTheme.typography.bodySmall)
                // Reset wording differs: unlimited plans reset usage counts, while capped plans
                // reset the allowance itself.
                usage.resetsAt?.let { resets ->
                    val resetTime = localizedDateTime(resets)
                    Text(
                        uiText(if (usage.unlimited) "Usage counts reset: %1\$s" else "Resets: %1\$s", resetTime),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Text(
                uiText("Start from the account you want to keep, especially the one with your notes or subscription. This stays your main account; the connected login is only another sign-in method. If it already opens a separate account, linking stops and both stay unchanged. Sign in to your preferred main account first. No notes or subscriptions are imported or transferred."),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Dismissing or cancelling only closes the dialog; confirming closes it first and then calls
    // onSignOut.
    if (confirmingSignOut) AlertDialog(
        onDismissRequest = { confirmingSignOut = false },
        title = { Text(uiText("Sign out before correcting account?")) },
        text = { Text(uiText("Local data stays on this device. Sign in again to resume purchase linking.")) },
        confirmButton = { TextButton({ confirmingSignOut = false; onSignOut() }) { Text(uiText("Sign out")) } },
        dismissButton = { TextButton({ confirmingSignOut = false }) { Text(uiText("Cancel")) } },
    )
}
