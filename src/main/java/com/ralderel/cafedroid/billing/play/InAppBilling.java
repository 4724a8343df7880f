package com.ralderel.cafedroid.billing.play;

/**
 * Declares no methods of its own. It only groups the callback types used by the billing classes.
 */
public interface InAppBilling {

    /**
     * Receives the result of an inventory query, whether it succeeded or failed.
     */
    static interface QueryInventoryFinishedListener {
        /**
         * Called to notify that an inventory query operation completed.
         *
         * @param result The result of the operation.
         * @param inv The inventory.
         */
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    
    static interface   OnIabSetupFinishedListener {
        /**
         * Called to notify that setup is complete.
         * 
         * @param result The result of the setup process.
         */
        public void onIabSetupFinished(IabResult result);
    }

    static interface OnIabPurchaseFinishedListener {
        /**
         * Called to notify that an in-app purchase finished.
         * 
         * @param result The result of the purchase.
         * @param info The purchase information
         */
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }    
}
