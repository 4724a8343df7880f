/*
 * Stand-in for the Google Play In-app Billing helper (IabHelper): a store that sells nothing.
 * Setup succeeds, the inventory holds only what a test put there with addOwnedPurchase, and every
 * purchase flow ends unpaid (user canceled, no Purchase).
 */
package com.ralderel.cafedroid.billing.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ralderel.cafecore.os.Debug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Setup, inventory and purchase flows of Google Play billing, answered by an in-process store.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();
    private static final boolean debug = Debug.isDebuggable();

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ERROR = 6;

    // The store: what the user owns, by SKU. Nothing is ever paid here, so only tests fill it.
    private static final Map<String, Purchase> owned = new ConcurrentHashMap<>();

    // Read by FogBilling.isSetupDone.
    volatile boolean mSetupDone = false;

    private final Handler mainHandler;
    private volatile int mRequestCode;
    private volatile InAppBilling.OnIabPurchaseFinishedListener mPurchaseListener = null;

    /**
     * @param base64PublicKey the key the store signs purchases with; this store signs nothing
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mainHandler = new Handler(ctx.getMainLooper());
    }

    /**
     * Adds an owned purchase to the store. For tests only: the app never pays.
     */
    public static void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getSku(), purchase);
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case RESULT_OK: return "OK";
            case RESULT_USER_CANCELED: return "User Canceled";
            case RESULT_ERROR: return "Error";
            default: return "Unknown response " + code;
        }
    }

    public void startSetup(final InAppBilling.OnIabSetupFinishedListener listener) {
        // EasyBilling holds its setup lock and waits on it right after this call, so the answer
        // must come later, from another thread. A thread of its own answers even while
        // Robolectric's main looper is paused and even when the main thread waits for billing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        }, TAG).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            InAppBilling.OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(sku, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            InAppBilling.OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(sku, requestCode, listener);
    }

    private void launchFlow(String sku, final int requestCode,
            InAppBilling.OnIabPurchaseFinishedListener listener) {
        if (debug) Log.d(TAG, "purchase flow " + sku);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // The buyer leaves the store's page without paying: its result comes back cancelled, on
        // the main thread, as onActivityResult would bring it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    /**
     * @return true when the result belongs to this helper's pending purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        final InAppBilling.OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        mPurchaseListener = null;
        // Nothing is sold here, so every flow ends without a Purchase.
        final int response = (resultCode == Activity.RESULT_CANCELED) ? RESULT_USER_CANCELED : RESULT_ERROR;
        listener.onIabPurchaseFinished(new IabResult(response, null), null);
        return true;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        if (!mSetupDone) {
            throw new IabException(new IabResult(RESULT_ERROR, "IAB helper is not set up."));
        }
        if (debug) Log.d(TAG, "queryInventory owned=" + owned.keySet());
        return new Inventory(new HashMap<>(owned));
    }
}
