/*
 * Keeps a signed-in user's Google Play subscription state in step with the backend and exposes it
 * as Compose state for the subscriptions screen. A refresh reads the account from /billing/me and
 * connects the BillingClient. It then matches backend product metadata to Play offers, sends each
 * existing Play purchase to /billing/google/verify, and reads the account again to decide whether
 * buying or a monthly upgrade is allowed. Refreshes and buy flows started here run through safely,
 * which holds one Mutex so they run one at a time. owned() is rechecked after network waits so
 * results for a replaced session are dropped.
 */
package art.lazying.aimemo

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal class PlayBillingStore(context: Context,internal val token:String,internal val repo: AuthRepository) {
    private val tokenStore=TokenStore(context)
    /**
     * Main.immediate keeps Compose state writes on the main thread, and SupervisorJob stops one
     * failed launch from cancelling the others.
     */
    private val scope=CoroutineScope(SupervisorJob()+Dispatchers.Main.immediate); private val operation=Mutex()
    // Pending upgrade targets, keyed by Google account id.
    private val recovery=context.applicationContext.getSharedPreferences("play_upgrade_recovery",Context.MODE_PRIVATE)
    /**
     * summary is the billing object from the latest account() call, which deliver, rememberUpgrade
     * and canUpgrade read. upgradeTarget mirrors the stored recovery entry and blocks new
     * purchases while it is set.
     */
    internal var summary:JSONObject?=null; internal var existingPurchases=emptyList<Purchase>(); internal var verified=false; private var upgradeTarget:String?=null
    var plans by mutableStateOf(emptyList<PlayPlan>()); private set; var busy by mutableStateOf(false); internal set
    var message by mutableStateOf<String?>(null); internal set
    var tier by mutableStateOf("free"); private set; var accountLoaded by mutableStateOf(false); private set; var canBuy by mutableStateOf(false); internal set
    var canRestore by mutableStateOf(false); private set; var environment by mutableStateOf("live"); private set; var managementProviders by mutableStateOf(emptyList<String>()); private set
    internal var accountIdentity by mutableStateOf<BillingAccountIdentity?>(null); private set
    internal var usage by mutableStateOf<BillingUsage?>(null); private set
    var catalogTiers by mutableStateOf(emptyList<String>()); private set
    internal var benefitCatalog by mutableStateOf(BillingBenefitCatalog.from(null)); private set
    var ownershipConflict by mutableStateOf(false); private set
    /**
     * rememberUpgrade does nothing until a summary is loaded, because the key is the Google
     * account id. commit() writes synchronously, so the entry is on disk when this returns.
     */
    private var closed=false; internal var localPurchase=false; internal var sheetOpen=false; internal fun rememberUpgrade(target:String?){ val id=summary?.optString("google_account_id")?:return; upgradeTarget=target; if(target==null) recovery.edit().remove(id).commit() else recovery.edit().putString(id,target).commit() }
    internal fun owned()=PlayPurchasePolicy.ownsSession(token,tokenStore.loadToken(),closed)
    /**
     * Purchase updates are handled only while this store owns the session, each in a new coroutine
     * and without taking the operation lock.
     */
    internal val client=BillingClient.newBuilder(context.applicationContext).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().setListener{result,list->if(owned())scope.launch{
        PurchaseUpdateCoroutine(this@PlayBillingStore,result,list).execute()}}.build()
    // Late setup results after the 20 s timeout or a cancellation are ignored by the listeners.
    private suspend fun connected() = withTimeout(20_000){if(!client.isReady)suspendCancellableCoroutine<Unit>{k->client.startConnection(BillingSetupListener(k))}}
    /**
     * Lists the device's subscription purchases. The listener resumes the continuation, and the
     * call fails after 20 s.
     */
    private suspend fun history()=withTimeout(20_000){suspendCancellableCoroutine<List<Purchase>>{k->client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),PurchasesQueryListener(k))}}

    /**
     * The checks on both sides of the request make a response for a replaced session throw instead
     * of writing state.
     */
    private suspend fun account():JSONObject{
        check(owned()){"Account changed. Reopen subscriptions."}
        val object0=repo.requestJson("/billing/me?provider=google",bearer=token)
        check(owned()){"Account changed. Reopen subscriptions."}
        val object1=object0.optJSONObject("subscription")
        tier=object1?.optString("tier","free")?:"free"
        // Without a billing summary the store fails closed.
        val billing=object0.optJSONObject("billing")
            ?:throw IllegalStateException("Paid subscriptions are not available yet. Existing plans are unchanged.")
        summary=billing
        // Prefer the billing summary's copy, falling back to the top-level field.
        accountIdentity=BillingAccountIdentity.from(billing.optJSONObject("account_identity")?:object0.optJSONObject("account_identity"))
        usage=BillingUsage.from(billing.optJSONObject("usage")?:object0.optJSONObject("usage"))
        val catalog=billing.optJSONArray("catalog"); benefitCatalog=BillingBenefitCatalog.from(catalog)
        catalogTiers=catalog?.let{(0 until it.length()).mapNotNull{index->(it.optJSONObject(index)?.opt("tier") as? String)?.takeIf(String::isNotBlank)}}.orEmpty()
        // Reloads the pending upgrade from disk, so one left by an earlier run still blocks
        // buying.
        upgradeTarget=recovery.getString(billing.getString("google_account_id"),null)
        billing.optJSONObject("upgrade_test_recovery")?.let{r->if(upgradeTarget==r.optString("target_product_id")){val rid=r.optString("resolution_id"); val k="resolved.${billing.getString("google_account_id")}.$rid"
            // The resolved.<account>.<id> flag lets each resolution id clear a matching upgrade at
            // most once. If the flag cannot be committed, the upgrade stays pending.
            if(rid.isNotBlank()&&!recovery.getBoolean(k,false)&&recovery.edit().putBoolean(k,true).commit()) rememberUpgrade(null)
        }}
        val providerEnvironment=billing.optJSONObject("provider_environments")?.optString("google"); environment=PlayPurchasePolicy.environment(providerEnvironment,billing.getString("environment"))
        managementProviders=billing.optJSONArray("management_providers")?.let{(0 until it.length()).map(it::getString)}.orEmpty()
        val entitlement=billing.getJSONObject("entitlement")
        // The entitlement tier wins when it is marked fresh, or when there is no subscription
        // object or its status is none or expired. Status active with fresh false keeps the
        // subscription's tier.
        if(entitlement.optBoolean("fresh")||object1?.optString("status") in listOf(null,"none","expired"))tier=entitlement.getString("tier")
        canRestore=billing.optJSONObject("restore_providers")?.optBoolean("google")==true; accountLoaded=true; return billing
    }
    /**
     * Verifies one Play purchase with the backend and sets the status message. Any failure throws
     * to the caller, and in refreshInternal that ends the whole refresh.
     */
    internal suspend fun deliver(purchase:Purchase){
        check(owned()){"Account changed. Reopen subscriptions."}
        if(purchase.purchaseState==Purchase.PurchaseState.UNSPECIFIED_STATE)error("Purchase outcome is unknown. Restore before trying again.")
        checkNotNull(summary){"Refresh subscriptions first."}
        val delivery=repo.requestJson("/billing/google/verify",JSONObject().put("purchase_token",purchase.purchaseToken).put("environment",environment),token)
        check(owned()){"Account changed. Reopen subscriptions."}
        // A purchase the backend has not recorded as delivered stops here, before the upgrade or
        // message is touched.
        if(!delivery.optBoolean("delivered"))error("Purchase verification is pending. Restore before trying again.")
        // An active upgrade target settles the pending upgrade.
        if(delivery.optString("state")=="active"&&purchase.products.contains(upgradeTarget))rememberUpgrade(null)
        // A pending state takes priority over acknowledged when the message is chosen.
        message=when{delivery.optString("state")=="pending"->"Payment is pending. Do not purchase again."
            delivery.optBoolean("acknowledged")->"Subscription verified."
            else->"Purchase saved. Google Play confirmation is retrying automatically."}
    }
    internal suspend fun refreshInternal(){
        // canBuy and verified stay false until the end, so a throw anywhere leaves buying
        // disabled.
        canBuy=false; verified=false; val bill=account(); connected(); var failed=false
        val metadata=bill.getJSONArray("products").let{array->(0 until array.length()).map{array.getJSONObject(it)}}.filter{it.getString("provider")=="google"}
        // A price query failure other than cancellation does not abort the refresh. It marks
        // failed and gives no details, so plans ends up empty and verified stays false.
        val details=try{withTimeout(20_000){products(metadata.map{it.getString("product_id")}.distinct())}}catch(cause:CancellationException){throw cause}catch(cause:Exception){failed=true; emptyList()}
        check(owned()){"Account changed. Reopen subscriptions."}
        // A plan is offered only when exactly one Play product matches, exactly one base offer
        // exists with no offer id and no installments, and that offer has one pricing phase the
        // policy accepts. An offer with an intro phase and a recurring phase has two phases and is
        // dropped.
        plans=metadata.mapNotNull{meta->
            val detail=details.singleOrNull{it.productId==meta.getString("product_id")}?:return@mapNotNull null
            val offer=detail.subscriptionOfferDetails?.singleOrNull{it.basePlanId==meta.getString("base_plan_id")&&it.offerId==null&&it.installmentPlanDetails==null}?:return@mapNotNull null
            val cadence=offer.pricingPhases.pricingPhaseList.singleOrNull()?:return@mapNotNull null
            if(PlayPurchasePolicy.regularPrice(meta.getString("interval"),cadence.billingPeriod,offer.pricingPhases.pricingPhaseList.size,
                    cadence.recurrenceMode==ProductDetails.RecurrenceMode.INFINITE_RECURRING,cadence.priceAmountMicros,
                    offer.offerId!=null,offer.installmentPlanDetails!=null))
                PlayPlan(detail,offer.basePlanId,offer.offerToken,meta.getString("tier"),meta.getString("interval"),cadence.formattedPrice)
            else null
        }
        val purchases=history(); check(owned()){"Account changed. Reopen subscriptions."}; existingPurchases=purchases; localPurchase=purchases.isNotEmpty()
        // Purchases are verified in list order, and the first failure stops the rest.
        purchases.forEach{deliver(it)}
        // The second read picks up state changed by the deliveries. The conflict flag is cleared
        // only once every purchase has verified.
        val refreshed=account(); ownershipConflict=false; verified=!failed
        canBuy=verified&&upgradeTarget==null&&PlayPurchasePolicy.canBuy(
        refreshed.getJSONObject("new_purchase_enabled").optBoolean("google"),
        localPurchase)
        // A blocked purchase is explained only when no other message is set. After a price
        // failure, the note appended at the end explains it instead.
        if(message==null&&!canBuy){if(!failed)message=if(localPurchase)"An existing Google Play subscription is linked to this device. Manage or restore it instead of buying again."else
            if(!refreshed.isNull("purchase_block_reason"))"An existing subscription or payment needs reconciliation. Restore or contact support."else"Subscriptions are not available for this account yet."}
        if(canBuy&&plans.isEmpty())message="Google Play has not made the subscription products available yet."
        // Later assignments win: a pending upgrade replaces any message, and otherwise the upgrade
        // hint replaces it when some plan can be upgraded to.
        if(upgradeTarget!=null)message="An upgrade outcome needs verification. Restore or manage it before paying again."
        else if(plans.any{canUpgrade(it)})message="Monthly upgrades replace your existing plan. Google Play confirms the remaining price difference."
        if(failed)message=listOfNotNull(message,"Google Play prices could not be loaded. Refresh prices before purchasing.").joinToString(" ")
    }
    /**
     * Refuses unless the store is owned and verified, has no ownership conflict or pending
     * upgrade, and the backend sent a Google plan_changes block.
     */
    fun canUpgrade(plan:PlayPlan):Boolean{if(!owned()||!verified||ownershipConflict||upgradeTarget!=null)return false
        // The device must hold exactly one purchase of exactly one product.
        val billing=summary?.optJSONObject("plan_changes")?.optJSONObject("google")?:return false; val old=existingPurchases.singleOrNull()?.products?.singleOrNull()?:return false
        // If prices failed to load, plans is empty and no upgrade is offered.
        val current=plans.singleOrNull{it.details.productId==old&&it.basePlan==billing.optString("current_base_plan_id")}?:return false
        val targets=billing.optJSONArray("target_product_ids")?:return false
        val oldOffer=current.details.subscriptionOfferDetails?.singleOrNull{it.offerToken==current.offerToken}?:return false
        val oldPhase=oldOffer.pricingPhases?.pricingPhaseList?.singleOrNull()?:return false
        val offer=plan.details.subscriptionOfferDetails?.singleOrNull{it.offerToken==plan.offerToken}?:return false
        val phase=offer.pricingPhases?.pricingPhaseList?.singleOrNull()?:return false
        // The approval expiry is compared with the current time in epoch seconds.
        return PlayPurchasePolicy.monthlyUpgrade(billing.optBoolean("enabled"),
            billing.optLong("approval_expires_at"),System.currentTimeMillis()/1000,existingPurchases.size,
            existingPurchases.single().purchaseState==Purchase.PurchaseState.PURCHASED,old,
            billing.optString("current_product_id"),targets.let{(0 until it.length()).any{index->it.getString(index)==plan.details.productId}},
            oldPhase.priceCurrencyCode,phase.priceCurrencyCode,oldPhase.priceAmountMicros,phase.priceAmountMicros,
            current.interval,plan.interval,upgradeTarget!=null)
    }
    /**
     * Skips the action when the session is no longer owned. Cancellation passes through, while any
     * other exception disables buying and becomes a user message instead of propagating.
     */
    internal suspend fun safely(action:suspend()->Unit){operation.withLock{if(!owned())return; try{busy=true; canBuy=false; action()}catch(cause:CancellationException){throw cause}catch(cause:Exception){verified=false; canBuy=false
        // Conflict detection reads only the exception message.
        if(owned()&&billingOwnershipConflict(cause.message)) ownershipConflict=true
        if(owned()) message=if(billingOwnershipConflict(cause.message))"This Google Play purchase cannot be restored to the signed-in AiMemo account. Sign in using the AiMemo login you used for the purchase, then Restore. If you are unsure, contact support before paying again."
            else if(cause.message=="billing_sandbox_account_required")"Sandbox testing is limited to approved test accounts."
            else if(cause is HttpFailure)"Billing could not be verified. Use Restore or contact support before paying again."
            else cause.message?:"Could not verify subscriptions. Try Restore before purchasing again."}finally{if(owned()&&!sheetOpen)busy=false}}}
    /**
     * Ignored while the purchase sheet is open, so a refresh cannot reset state during a purchase.
     */
    fun refresh(){ if(!sheetOpen)scope.launch{safely{refreshAfterClearingMessage()}} }
    /**
     * Restore runs the same refresh, which re-verifies every purchase on the device.
     */
    fun restore()=refresh()
    /**
     * A plan can be bought as a new purchase when canBuy holds, or as an upgrade when canUpgrade
     * accepts it. A tap while busy is ignored.
     */
    fun buy(activity:Activity,selected:PlayPlan){if(!owned()||busy||(!canBuy&&!canUpgrade(selected)))return
        // The flow prepares the purchase with the backend, then keeps busy on until the listener
        // reports back.
        scope.launch{safely{BuyFlowCoroutine(this@PlayBillingStore,activity,selected).execute()}}}
    /**
     * closed is passed to owned(), and cancelling the scope stops refreshes and listener
     * coroutines before the connection ends.
     */
    fun close() { closed = true; scope.cancel(); client.endConnection() }
}
