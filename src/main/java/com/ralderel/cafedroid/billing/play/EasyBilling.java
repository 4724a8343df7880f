package com.ralderel.cafedroid.billing.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.ralderel.cafecore.crypto.StringCipher;
import com.ralderel.cafecore.crypto.simple.SimpleVoucherManager;
import com.ralderel.cafecore.os.Debug;
import com.ralderel.cafecore.util.Strings;
import com.ralderel.cafedroid.preference.AsyncSharedPreferences;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Adler32;

public class EasyBilling {
    private static final Object lock = new Object();
    private static final StringCipher base64Cipher = StringCipher.getInstance("base64");

    private static final String TAG = "EasyBilling";
    private static final boolean debug = Debug.isDebuggable();
    static volatile EasyBilling instance = null;

    public static EasyBilling getInstance(Context context, long magic) {
        synchronized(lock) {
            if ((instance == null) || (instance.magic != magic)) {
                instance = new EasyBilling(context, magic);
            }
            return instance;
        }
    }

    private final FogBilling billing;
    private final Set<String> skus = new HashSet<>();
    private final Set<String> more = new HashSet<>();
    private volatile boolean active = true;
    private final String packageName;
    private final long magic;
    private final SharedPreferences preferences;

    private final IabResult resultSetupOk = new IabResult(0, "Setup successful.");
    private final IabResult resultQueryOk = new IabResult(0, "Inventory refresh successful.");
    private final IabResult resultQueryError = new IabResult(6, "Inventory refresh failure.");

    private final Queue<Setup> setupQueue = new ConcurrentLinkedQueue<>();
    private final Queue<Query> queryQueue = new ConcurrentLinkedQueue<>();
    private final Queue<Owned> ownedQueue = new ConcurrentLinkedQueue<>();

    private final Object setupLock = new Object();
    private final InAppBilling.OnIabSetupFinishedListener setupFinished = new InAppBilling.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            synchronized(setupLock) {
                try {
                    boolean success = result.isSuccess();
                    if (debug) Log.d(TAG, "onIabSetupFinished="+success);
                    Setup item = setupQueue.poll();
                    if (item != null) {
                        try {
                            if (item.listener != null) {
                                item.onIabSetupFinished(result);
                            }
                        } catch(Exception err) {
                            Log.e(TAG, "setupFinished", err);
                        }
                    }
                } finally {
                    setupLock.notifyAll();
                }
            }
        }
    };

    private volatile Inventory inventory = null;
    private final Object queryLock = new Object();
    private final InAppBilling.QueryInventoryFinishedListener queryFinished = new InAppBilling.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            synchronized(queryLock) {
                try {
                    boolean success = result.isSuccess();
                    if (debug) Log.d(TAG, "queryFinished.success="+success);
                    if (success && (inventory != inv) && (inv != null)) {
                        inventory = inv;
                    }
                    Query item = queryQueue.poll();
                    if (item != null) {
                        try {
                            if (item.listener != null) {
                                item.onQueryInventoryFinished(result, inventory);
                            }
                        } catch(Exception err) {
                            Log.e(TAG, "queryFinished.catch", err);
                        }
                    }
                } finally {
                    queryLock.notifyAll();
                }
            }
        }
    };

    private final Object ownedLock = new Object();
    private final InAppBilling.QueryInventoryFinishedListener ownedFinished = new InAppBilling.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            synchronized(ownedLock) {
                try {
                    if (debug) Log.d(TAG, "ownedFinished");
                    Owned item = ownedQueue.poll();
                    if (item != null) {
                        try {
                            Purchase purchase = (item.sku != null && inventory != null) ? inventory.getPurchase(item.sku) : null;
                            boolean owned = false;
                            if (purchase != null) {
                                owned = verifyOwned(purchase);
                            }
                            if (debug) Log.d(TAG, "ownedFinished."+Strings.firstNonNull(item.sku, "null")+"="+owned);

                            SimpleVoucherManager.Specs specs = null;
                            if (!owned && (voucher != null)){
                                specs = verifyOwnedVoucher(item.sku);
                                owned = (specs != null);
                                if (debug) Log.d(TAG, "ownedFinished.voucher."+Strings.firstNonNull(item.sku, "null")+"="+owned);
                            }

                            item.onOwnershipVerified(item.sku, owned, inventory, specs);
                        } catch(Exception err) {
                            Log.e(TAG, "ownedFinished.catch", err);
                        }
                    }
                } finally {
                    ownedLock.notifyAll();
                }
            }
        }
    };

    private final EasyDaemon easyDaemon;

    private EasyBilling(Context context, long magic) {
        // creates a fog billing wrapper
        this.billing = new FogBilling(context.getApplicationContext());
        this.packageName = context.getPackageName();
        this.magic = magic;

        this.preferences = new AsyncSharedPreferences(
                context.getSharedPreferences("EasyBilling", Context.MODE_PRIVATE), 1234);

        // creates the preferences for others to use
        this.easyDaemon = new EasyDaemon(this, preferences);
    }

    private volatile boolean pendingData = false;
    private final AtomicBoolean eagerLock = new AtomicBoolean(false);
    private final Runnable loop = new Runnable() {
        private volatile int errors = 0;

        @Override
        public void run() {
            if (eagerLock.compareAndSet(false, true)) {
                try {
                    while (pendingData && (errors < 32)) {
                        pendingData = false;
                        try {
                            Thread.sleep(errors * errors, 0);
                            loopSetup();
                            loopQuery();
                            loopOwned();

                        } catch (InterruptedException ex) {
                            break;
                        } catch (Exception err) {
                            errors++; // error on loop, this can be temporary
                            pendingData = true; // keep loop data retrying
                            Log.e(TAG, "loop", err);
                        }
                    }
                } finally {
                    eagerLock.set(false);
                }
            }
        }
    };

    private void loopSetup() throws InterruptedException {
        if (debug) Log.d(TAG, "loopSetup");
        synchronized (setupLock) {

            while (!setupQueue.isEmpty()) {
                if (debug) Log.d(TAG, "loopSetup.while");

                if (!billing.isSetupDone()) {
                    if (debug) Log.d(TAG, "call.startSetup");
                    billing.startSetup(setupFinished);
                    setupLock.wait();
                } else {
                    if (debug) Log.d(TAG, "fake.startSetup");
                    setupFinished.onIabSetupFinished(resultSetupOk); // fake response keep the queue working
                }
            }
        }
    }

    private void loopQuery() {
        if (debug) Log.d(TAG, "loopQuery");
        synchronized (queryLock) {

            while (!queryQueue.isEmpty()) {
                if (debug) Log.d(TAG, "loopQuery.while");

                Query query = queryQueue.peek();
                Set<String> more = (query != null) ? query.more : null;
                boolean modified = (more != null) && skus.addAll(more);

                IabResult result = resultQueryOk;
                if (modified || (query.refresh) || (inventory == null)) { // new SKUs, forced refresh or no inventory yet

                    // ask for querying the inventory
                    if (debug) Log.d(TAG, "call.queryInventory");
                    try {
                        inventory = billing.queryInventory(true, new ArrayList<>(skus));
                    } catch (IabException ex) {
                        inventory = null;
                        result = resultQueryError;
                        Log.e(TAG, "call.queryInventory", ex);
                    }
                }
                queryFinished.onQueryInventoryFinished(result, inventory);
            }
        }
    }

    private void loopOwned() {
        if (debug) Log.d(TAG, "loopOwned");
        synchronized (ownedLock) {

            while (!ownedQueue.isEmpty()) {
                if (debug) Log.d(TAG, "flow.owned");
                // reuse the inventory
                ownedFinished.onQueryInventoryFinished(resultQueryOk, inventory); // fake response keep the queue working
            }
        }
    }

    private void startLoop() {
        new Thread(loop).start();
    }

    /**
     * Starts a simple setup.
     * @param listener provided setup-listener
     */
    public void startSetup(InAppBilling.OnIabSetupFinishedListener listener) {
        startSetup(listener, null);
    }

    /**
     * Starts a setup.
     * @param listener provided setup-listener
     * @param handler provided handler which will provide the thread envolve aroud the callback
     */
    public void startSetup(InAppBilling.OnIabSetupFinishedListener listener, Handler handler) {
        if (debug) Log.d(TAG, "startSetup");
        setupQueue.add(new Setup(listener, handler));
        pendingData = true;
        startLoop();
    }

    /**
     * Start querying more SKUs to the inventory, and if there's new SKUs it will reload all. This
     * method will queue all requests, so the next request could accumulate more SKUs (if they're not
     * processed yet).
     * @param more a set of SKUs to query (if they already on the package the inventory won't be updated)
     * @param listener provided finished which will provide the inventory
     * @param refresh force the inventory to reload
     */
    public void startQuery(List<String> more, final InAppBilling.QueryInventoryFinishedListener listener, boolean refresh) {
        startQuery(more, listener, refresh, null);
    }

    /**
     * Start querying more SKUs to the inventory, and if there's new SKUs it will reload all. This
     * method will queue all requests, so the next request could accumulate more SKUs (if they're not
     * processed yet).
     * @param more a set of SKUs to query (if they already on the package the inventory won't be updated)
     * @param listener provided finished which will provide the inventory
     * @param refresh force the inventory to reload
     * @param handler provided handler which will provide the thread envolve aroud the callback
     */
    public void startQuery(List<String> more, final InAppBilling.QueryInventoryFinishedListener listener, boolean refresh, Handler handler) {
        if (debug) Log.d(TAG, "startQuery");
        queryQueue.add(new Query(new HashSet<>(more), listener, refresh, handler));
        pendingData = true;
        startLoop();
    }

    /**
     * Starts verifying the SKU has been purchased by the user.
     * @param sku the product to verify if the user owns it
     */
    public void startOwned(String sku, OwnershipVerifiedListener listener) {
        startOwned(sku, listener, null);
    }

    /**
     * Starts verifying the SKU has been purchased by the user.
     * @param sku the product to verify if the user owns it
     * @param handler provided handler which will provide the thread envolve aroud the callback
     */
    public void startOwned(String sku, OwnershipVerifiedListener listener, Handler handler) {
        if (debug) Log.d(TAG, "startOwned");
        ownedQueue.add(new Owned(sku, listener, handler));
        pendingData = true;
        startLoop();
    }

    /**
     * Start purchase of a SKU.
     * @param act this activity as need to request the purchase
     * @param sku the product to purchase
     * @param requestCode the request code
     * @param listener purchase-finished listener
     */
    public void startPurchase(Activity act, String sku, int requestCode, InAppBilling.OnIabPurchaseFinishedListener listener) {
        String payload = createPayloadBase64(sku);
        billing.launchPurchaseFlow(act, sku, requestCode, listener, payload);
    }

    /**
     * Start purchase of a periodic subscriptiom SKU.
     * @param act this activity as need to request the purchase
     * @param sku the product to purchase
     * @param requestCode the request code
     * @param listener purchase-finished listener
     */
    public void startSubscription(Activity act, String sku, int requestCode, InAppBilling.OnIabPurchaseFinishedListener listener) {
        String payload = createPayloadBase64(sku);
        billing.launchSubscriptionPurchaseFlow(act, sku, requestCode, listener, payload);
    }

    /**
     * Verify a SKU has been purchased by the user.
     * @param purchase the purchase to verify if the user owns it
     * @return True if the purchase has been done by the current user.
     *         False if not, the purchase has been modified or invalid.
     */
    private boolean verifyOwned(Purchase purchase) {
        return (purchase != null) && verifyPayload(purchase.getSku(), purchase.getDeveloperPayload());
    }

    private long checksum32(String data) {
        Adler32 a32 = new Adler32();
        a32.update(data.getBytes());
        return a32.getValue();
    }

    private String createPayload(String sku) {
        String key = packageName + "@" + sku + "@" + magic;
        String payload = packageName + "@" + sku + "@" + (checksum32(key) ^ magic) + "@" + (System.nanoTime() ^ magic);
        return payload; // package@sku@checksum@sys.nanotime
    }

    private String createPayloadBase64(String sku) {
        return base64Cipher.encode(createPayload(sku));
    }

    boolean verifyPayload(String sku, String payloadBase64) {
        String payload1 = base64Cipher.decode(payloadBase64);
        String payload2 = createPayload(sku);

        String[] parts1 = payload1.split("@");
        String[] parts2 = payload2.split("@");
        int count = Math.min(parts1.length, parts2.length);
        int eq = 0;
        for(int i=0; i<count; i++) {
            eq += parts1[i].equals(parts2[i]) ? 1 : 0;
        }

        return payload1.startsWith(packageName) && payload1.contains("@") && (count == 4) && (eq >= 3);
    }

    /**
     * Handle the activity result.
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the result data
     * @return True if the activity result has been handle by this instance.
     *         False if not, the result data can be ignored or it has been invalid.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billing.handleActivityResult(requestCode, resultCode, data);
    }

    String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    private final Object voucherLock = new Object();
    private volatile SimpleVoucherManager voucher = null;

    public boolean setupVouchers(byte[] secret, byte[] serial) {
        synchronized(voucherLock) {
            try {
                voucher = new SimpleVoucherManager(secret, serial);
                String[] codes = getString("vouchers", "").split(",");
                voucher.put(codes);
                return true;
            } catch(NoSuchAlgorithmException ex) {
                voucher = null;
                Log.e(TAG, "setupVouchers", ex);
                return false;
            }
        }
    }

    public boolean addVouchers(String... code) {
        synchronized(voucherLock) {
            boolean ret = voucher.put(code);
            if (ret) {
                String comma = "";
                StringBuilder sb = new StringBuilder();
                for(SimpleVoucherManager.Specs specs : voucher.get()) {
                    sb.append(comma).append(specs.code);
                    comma = ",";
                }
                putString("vouchers", sb.toString());
            }
            return ret;
        }
    }

    public boolean hasVoucher(final String code) {
        synchronized(voucherLock) {
            return voucher.contains(code);
        }
    }

    private SimpleVoucherManager.Specs verifyOwnedVoucher(final String sku) {
        synchronized(voucherLock) {
            return voucher.verifyOwned(sku, new Date());
        }
    }

    static class Base {
        void run(Handler handler, Runnable runnable) {
            if (handler != null) {
                handler.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

    static class Setup extends Base {
        final InAppBilling.OnIabSetupFinishedListener listener;
        final Handler handler;

        Setup(InAppBilling.OnIabSetupFinishedListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        public void onIabSetupFinished(final IabResult result) {
            run(handler, new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(result);
                }
            });
        }
    };

    static class Query extends Base {
        final Set<String> more;
        final InAppBilling.QueryInventoryFinishedListener listener;
        final boolean refresh;
        final Handler handler;

        Query(Set<String> more, InAppBilling.QueryInventoryFinishedListener listener, boolean refresh, Handler handler) {
            this.more = more;
            this.listener = listener;
            this.refresh = refresh;
            this.handler = handler;
        }

        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            run(handler, new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            });
        }
    };

    static class Owned extends Base {
        final String sku;
        final OwnershipVerifiedListener listener;
        final Handler handler;

        Owned(String sku, OwnershipVerifiedListener listener, Handler handler) {
            this.sku = sku;
            this.listener = listener;
            this.handler = handler;
        }

        public void onOwnershipVerified(final String sku, final boolean verified, final Inventory inventory, final SimpleVoucherManager.Specs specs) {
            run(handler, new Runnable() {
                @Override
                public void run() {
                    listener.onOwnershipVerified(sku, verified, inventory, specs);
                }
            });
        }
    };

    public interface OwnershipVerifiedListener {
        public void onOwnershipVerified(String sku, boolean verified, Inventory inv, SimpleVoucherManager.Specs specs);
    }

    public void startDaemon(final List<String> skus,
                            final OwnershipVerifiedListener ownedChanged,
                            final int timeout,
                            final int period,
                            final boolean force) {
        easyDaemon.start(skus, ownedChanged, timeout, period, force);
    }
}
