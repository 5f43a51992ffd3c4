/*
 * A record that the billing callbacks fill in and other threads read. Each field is volatile, so
 * each write is seen without locking, but the fields are updated one at a time rather than
 * together.
 */
package app.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

/**
 * What the billing client knows of one product. active: the store offers it (details known);
 * owned: the store's answer on its purchase is in (cleared when a purchase flow starts); state: 4 purchased, 2 pending, 0 none.
 */
public final class ProductState {
    public volatile boolean active;
    public volatile boolean owned;
    public volatile int state;
    public volatile Purchase purchase;
    public volatile ProductDetails details;
}
