// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (no registry serves the library).
// It answers unpaid: it connects, offers each product asked for, holds no purchase, and a purchase
// flow ends without one. Only a test's own call may make it hold a purchase (heldPurchases).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** The purchases the stand-in holds; empty unless a test adds one. */
    public static final List<Purchase> heldPurchases = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Becomes ready at once and reports OK synchronously on the caller's thread, and
     * onBillingServiceDisconnected is never called; the real client binds to the Play service and
     * reports later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            list.add(new ProductDetails(product.productId, product.productType));
        }
        responseListener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""), list);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list;
        synchronized (heldPurchases) {
            list = new ArrayList<>(heldPurchases);
        }
        responseListener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""), list);
    }

    /** The flow starts, and ends as the user leaving it: no purchase comes of it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready || params.productDetailsParamsList.isEmpty()) {
            return BillingResult.of(5, "Billing flow without product or connection.");
        }
        listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED, "Purchase ended without payment."), null);
        return BillingResult.of(BillingResponseCode.OK, "");
    }
}
