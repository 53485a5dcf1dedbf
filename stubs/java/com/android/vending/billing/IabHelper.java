/*
 * Stand-in for the in-app billing helper: there is no app store here, so every purchase flow
 * finishes at once unpaid. Only a test's own call to markPurchasedForTest marks an item bought.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean success, String sku);
    }

    private final Set<String> purchasedSkus = new HashSet<String>();

    public IabHelper(Context context) {
    }

    public synchronized boolean isPurchased(String sku) {
        return purchasedSkus.contains(sku);
    }

    /**
     * No store can take the purchase: the flow succeeds only for an item that is already bought.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        // Answers at once on the caller's thread; the public helper opens the store's purchase
        // screen and answers later through handleActivityResult.
        listener.onIabPurchaseFinished(isPurchased(sku), sku);
    }

    /**
     * No flow is ever left pending, so no activity result belongs to the helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** For tests only. */
    public synchronized void markPurchasedForTest(String sku) {
        purchasedSkus.add(sku);
    }
}
