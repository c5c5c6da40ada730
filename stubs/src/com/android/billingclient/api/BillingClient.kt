/*
 * Stand-in for Google Play Billing, which needs the Play Store app and a signed build. It keeps
 * only the members this app calls. It answers unpaid: no purchase is ever made through it, and
 * purchases are known only when a test records one with recordPurchase.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int, val debugMessage: String)

class Purchase(val skus: List<String>, val purchaseToken: String) {
    /**
     * Every purchase here is PURCHASED, while in Play Billing a purchase can also be PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class PurchaseHistoryRecord(val skus: List<String>)

class SkuDetails(val sku: String)

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skusList = listOf<String>()
        private var skuType = ""

        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }

        fun setType(skuType: String) = apply { this.skuType = skuType }

        fun build() = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, records: List<PurchaseHistoryRecord>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetails: List<SkuDetails>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private var ready = false

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val ITEM_UNAVAILABLE = 4
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    fun isReady() = ready

    /**
     * Play Billing binds to the Play Store service and reports setup later, but here the client is
     * marked ready and onBillingSetupFinished gets OK before this returns.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        ready = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
    }

    /**
     * skuType is ignored here, while Play Billing returns only purchases of the given type.
     */
    fun queryPurchasesAsync(skuType: String, responseListener: PurchasesResponseListener) {
        responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK, ""), purchases.toList())
    }

    fun queryPurchaseHistoryAsync(skuType: String, responseListener: PurchaseHistoryResponseListener) {
        responseListener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK, ""),
            purchases.map { PurchaseHistoryRecord(it.skus) })
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        responseListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK, ""))
    }

    /**
     * No product can be bought here.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "no store here"), emptyList())
    }

    /**
     * The listener gets ITEM_UNAVAILABLE with null purchases synchronously, before the same result
     * is returned, where Play Billing would open its purchase screen.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "no store here")
        listener?.onPurchasesUpdated(result, null)
        return result
    }

    companion object {
        private val purchases = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /**
         * For tests only: the account owns the product from now on.
         */
        fun recordPurchase(sku: String) {
            purchases.add(Purchase(listOf(sku), "token-$sku"))
        }

        fun clearPurchases() {
            purchases.clear()
        }
    }
}
