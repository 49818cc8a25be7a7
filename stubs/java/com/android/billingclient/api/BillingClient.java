// Stand-in for the Google Play Billing client 1.x (a billing service, not rebuilt). It lists the products it
// is asked for and answers unpaid: a purchase flow always ends as USER_CANCELED and nothing is owned.
// ownedPurchases() is the store's record of what the user owns; nothing in the app or this stand-in adds to it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import standin.PerApp;

public class BillingClient {
    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final PerApp<List<Purchase>> OWNED = new PerApp<>(ArrayList::new);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static List<Purchase> ownedPurchases() { return OWNED.get(); }

    /**
     * The context is ignored in this stub, while the real builder needs it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    /**
     * Setup always reports OK in this stub without connecting to anything, unlike the real client,
     * which binds to the Play Store service and can report a failure or a disconnection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) list.add(new SkuDetails(sku, params.type));
        main.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, list));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (Purchase p : OWNED.get()) if (p.getSku().equals(params.skuDetails.getSku())) return BillingResponse.ITEM_ALREADY_OWNED;
        main.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : OWNED.get()) if (skuType.equals(p.type)) list.add(p);
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        for (Iterator<Purchase> it = OWNED.get().iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) { it.remove(); code = BillingResponse.OK; }
        }
        int result = code;
        main.post(() -> consumeListener.onConsumeResponse(result, purchaseToken));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }
}
