// Stand-in for anjlab's android-inapp-billing-v3 (a client of a billing service, not rebuilt). It
// answers unpaid: initialize reports ready later on the main thread, as a service connection
// would; nothing is owned unless a test's own call put it in ownedInTests; a purchase buys nothing
// and is answered with a billing error.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    // billing response code BILLING_UNAVAILABLE
    private static final int BILLING_UNAVAILABLE = 3;

    /**
     * Product ids that count as owned. Only tests add to it.
     */
    public static final Set<String> ownedInTests = new HashSet<>();

    private final IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    public void initialize() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onBillingInitialized();
            }
        });
    }

    public boolean isPurchased(String productId) {
        return ownedInTests.contains(productId);
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        return null;
    }

    public boolean purchase(Activity activity, String productId) {
        handler.onBillingError(BILLING_UNAVAILABLE, null);
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }
}
