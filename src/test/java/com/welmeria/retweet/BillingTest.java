package com.welmeria.retweet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.ralderel.cafedroid.billing.play.IabHelper;
import com.ralderel.cafedroid.billing.play.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.zip.Adler32;

/**
 * The premium screen from the billing button, on the billing stand-in.
 */
public class BillingTest extends AppTestSupport
{
    @Test
    public void notOwnedAndABuyEndsUnpaid() throws Exception
    {
        final BillingActivity billing = openBilling();
        final TextView state = (TextView) billing.findViewById(R.id.billingState);
        waitFor("the premium state", () -> "Premium: not owned".contentEquals(state.getText()));

        // Cleared, so the state the purchase's end asks for again shows when it comes.
        state.setText("");
        billing.findViewById(R.id.billingBuy).performClick();
        waitFor("the purchase's end", () -> "Premium: not owned".contentEquals(state.getText()));
        assertTrue(billing.findViewById(R.id.billingBuy).isEnabled());
    }

    @Test
    public void aPurchaseWithItsPayloadShowsOwned() throws Exception
    {
        // The payload EasyBilling makes: package@sku@(adler32 of package@sku@magic ^ magic)@nonce.
        final Adler32 checksum = new Adler32();
        checksum.update(("com.welmeria.retweet@premium@" + App.BILLING_MAGIC).getBytes());
        IabHelper.addOwnedPurchase(new Purchase(App.PREMIUM_SKU,
                "com.welmeria.retweet@premium@" + (checksum.getValue() ^ App.BILLING_MAGIC) + "@1"));
        try
        {
            final BillingActivity billing = openBilling();
            final TextView state = (TextView) billing.findViewById(R.id.billingState);
            waitFor("the premium state", () -> "Premium: owned. Thank you!".contentEquals(state.getText()));
            assertFalse(billing.findViewById(R.id.billingBuy).isEnabled());
        }
        finally
        {
            // The stand-in's store outlives the test: a payload that fails the check undoes it.
            IabHelper.addOwnedPurchase(new Purchase(App.PREMIUM_SKU, ""));
        }
    }

    private BillingActivity openBilling() throws Exception
    {
        signIn();
        final MainActivity main = startMain();
        main.findViewById(R.id.playerBilling).performClick();
        return Robolectric.buildActivity(BillingActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }
}
