/*
 * A Play Billing client that keeps one ProductState per product id. Construction fills the map and
 * starts the connection. onBillingSetupFinished then asks for product details and owned purchases,
 * and the response listeners write the answers into the states. Answers from the initial query and
 * from later purchase flows both go through onPurchases, which sets state and purchase for the
 * products named. The map's keys never change after construction; listeners change only the
 * volatile fields of its values.
 */
package app.iap;

import android.app.Application;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.touch.AppLog;

/**
 * The app's Play Billing client: connects once, keeps a ProductState for each product it is made
 * with, and updates them from the store's product details and purchases.
 */
public final class BillingClient implements BillingClientStateListener, PurchasesUpdatedListener,
        ProductDetailsResponseListener, PurchasesResponseListener {
    /**
     * Volatile, so a client stored here on one thread is seen by other threads.
     */
    public static volatile BillingClient instance;

    /**
     * Built with this object as the purchases listener, so the results of a purchase flow come
     * back to onPurchasesUpdated.
     */
    public final com.android.billingclient.api.BillingClient flowLauncher;
    public final HashMap<String, ProductState> products = new HashMap<>();
    public volatile boolean connected;
    /**
     * True from queryPurchases until its response arrives, whether the query succeeded or failed.
     */
    public volatile boolean queryInProgress;
    public volatile boolean purchaseStarted;

    public BillingClient(Application application, String[] productIds) {
        for (String productId : productIds) {
            products.put(productId, new ProductState());
        }
        flowLauncher = com.android.billingclient.api.BillingClient.newBuilder(application)
                .setListener(this).enablePendingPurchases().build();
        // The connection reports to onBillingSetupFinished or onBillingServiceDisconnected, and
        // every query waits for that.
        flowLauncher.startConnection(this);
    }

    public final ProductState getProduct(String productId) {
        return products.get(productId);
    }

    @Override
    public final void onBillingSetupFinished(BillingResult result) {
        // Response code 0 is the library's OK. Any other code leaves connected false and sends no
        // queries.
        if (result.getResponseCode() != 0) {
            AppLog.error("IAP", "Billing setup failed: " + result.getDebugMessage());
            return;
        }
        connected = true;
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Every id from the constructor is requested as a one-time product in a single request.
        for (String productId : products.keySet()) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                    .setProductType(com.android.billingclient.api.BillingClient.ProductType.INAPP).build());
        }
        flowLauncher.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), this);
        // Purchases are queried alongside the details, so the owned state does not wait for the
        // details to arrive.
        queryPurchases();
    }

    @Override
    public final void onBillingServiceDisconnected() {
        connected = false;
    }

    @Override
    public final void onProductDetailsResponse(BillingResult result, List<ProductDetails> detailsList) {
        if (result.getResponseCode() != 0) {
            AppLog.error("IAP", "Problem getting products: " + result.getDebugMessage());
            return;
        }
        for (ProductDetails details : detailsList) {
            ProductState productState = products.get(details.getProductId());
            // Ids that the store returns but the map lacks are ignored.
            if (productState != null) {
                productState.details = details;
                productState.active = true;
            }
        }
    }

    public final void queryPurchases() {
        queryInProgress = true;
        flowLauncher.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(com.android.billingclient.api.BillingClient.ProductType.INAPP).build(), this);
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        // Cleared before the code check, so a failed query does not leave it stuck at true.
        queryInProgress = false;
        if (result.getResponseCode() != 0) {
            AppLog.error("IAP", "Problem getting purchases: " + result.getDebugMessage());
            return;
        }
        // Every state is reset before the answer is applied. For example, with two products of
        // which only one is purchased, the other ends at state 0 with no purchase.
        for (ProductState productState : products.values()) {
            productState.state = 0;
            productState.purchase = null;
        }
        onPurchases(purchases);
    }

    @Override
    public final void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A failed or empty flow becomes an empty list. onPurchases then marks every product
        // answered without changing any state or purchase.
        if (result.getResponseCode() != 0 || purchases == null) {
            AppLog.error("IAP", "Purchase ended: " + result.getResponseCode() + " " + result.getDebugMessage());
            purchases = new ArrayList<>();
        }
        onPurchases(purchases);
    }

    /** The store's answer is in for every product; those these purchases hold take their state. */
    public final void onPurchases(List<Purchase> purchases) {
        for (ProductState productState : products.values()) {
            // owned is set for all products first, so a product missing from the list reads as
            // answered and keeps the state it already had.
            productState.owned = true;
        }
        for (Purchase purchase : purchases) {
            for (String productId : purchase.getProducts()) {
                ProductState productState = products.get(productId);
                if (productState == null) {
                    continue;
                }
                productState.purchase = purchase;
                // A pending purchase gives 2, and any other purchase state gives 4.
                productState.state = purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? 2 : 4;
            }
        }
    }
}
