/*
 * Shows whether premium is owned and lets the user buy it, through EasyBilling. onCreate queues
 * the setup, the product query and the ownership check on a handler made on the UI thread, and
 * ownedListener fills in the label and turns the buy button off once premium is verified. A
 * purchase starts from the button with REQUEST_PURCHASE, and its result comes back through
 * onActivityResult to billing.handleActivityResult. purchaseListener then queries and checks
 * ownership again, so the screen follows the new state.
 */
package com.welmeria.retweet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralderel.cafecore.crypto.simple.SimpleVoucherManager;
import com.ralderel.cafedroid.billing.play.EasyBilling;
import com.ralderel.cafedroid.billing.play.IabResult;
import com.ralderel.cafedroid.billing.play.InAppBilling;
import com.ralderel.cafedroid.billing.play.Inventory;
import com.ralderel.cafedroid.billing.play.Purchase;

import java.util.Arrays;

/**
 * The premium screen: whether premium is owned, and its purchase.
 */
public class BillingActivity extends Activity
{
    /**
     * Passed to startPurchase, so that handleActivityResult can pick out the result of this
     * purchase flow.
     */
    private static final int REQUEST_PURCHASE = 9873;

    /**
     * Both are set in onCreate and read by purchaseListener, which can only run after a click, and
     * the click listener is wired after both are set.
     */
    private volatile EasyBilling billing;
    private volatile Handler handler;
    private TextView billingState;
    private Button billingBuy;

    /**
     * Runs on the handler's thread, so the views can be set here.
     */
    private final EasyBilling.OwnershipVerifiedListener ownedListener = new EasyBilling.OwnershipVerifiedListener()
    {
        @Override
        public void onOwnershipVerified(String sku, boolean verified, Inventory inv, SimpleVoucherManager.Specs specs)
        {
            billingState.setText(verified ? R.string.billing_owned : R.string.billing_not_owned);
            billingBuy.setEnabled(!verified);
        }
    };

    /**
     * Whatever the purchase ended in, the ownership is asked again.
     */
    private final InAppBilling.OnIabPurchaseFinishedListener purchaseListener = new InAppBilling.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info)
        {
            // The same query and ownership calls as in onCreate, without the setup, posted on the
            // handler kept from onCreate.
            billing.startQuery(Arrays.asList(App.PREMIUM_SKU), null, true, handler);
            billing.startOwned(App.PREMIUM_SKU, ownedListener, handler);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView inflates the layout, or the views would
        // not take App.appTheme.
        setTheme(App.appTheme);
        setContentView(R.layout.billing);

        // The views are looked up before any billing call is queued, since ownedListener writes to
        // them.
        billingState = (TextView) findViewById(R.id.billingState);
        billingBuy = (Button) findViewById(R.id.billingBuy);
        handler = new Handler();
        // Takes the same BILLING_MAGIC that App passes when it starts the billing daemon.
        billing = EasyBilling.getInstance(this, App.BILLING_MAGIC);

        // Queued in this order, the setup runs before the query and the ownership check.
        billing.startSetup(null, handler);
        billing.startQuery(Arrays.asList(App.PREMIUM_SKU), null, true, handler);
        billing.startOwned(App.PREMIUM_SKU, ownedListener, handler);

        billingBuy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // BillingActivity.this is needed here, because plain this would be the click
                // listener.
                billing.startPurchase(BillingActivity.this, App.PREMIUM_SKU, REQUEST_PURCHASE, purchaseListener);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When billing does not take the result, for example one with another request code, it
        // goes to the Activity superclass as usual.
        if (!billing.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
