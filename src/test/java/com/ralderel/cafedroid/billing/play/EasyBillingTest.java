/*
 * Tests EasyBilling's vouchers and purchase payloads. Vouchers are codes built from a shared
 * secret and a device serial, and setupVouchers binds an instance to one serial. addVouchers then
 * keeps only the codes made for that serial. startOwned answers through a listener on another
 * thread whether a SKU is owned. Accepted codes are stored in the "EasyBilling" preferences, where
 * a later instance reads them back. Payloads join package, SKU and an Adler-32 checksum mixed with
 * the number given to getInstance, then a trailing field.
 */
package com.ralderel.cafedroid.billing.play;

import static com.ralderel.cafecore.crypto.simple.SimpleVoucherManagerTest.SECRET;
import static com.ralderel.cafecore.crypto.simple.SimpleVoucherManagerTest.code;
import static org.junit.Assert.*;

import android.content.Context;

import com.ralderel.cafecore.crypto.simple.SimpleVoucherManager;
import com.welmeria.retweet.StandInRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Adler32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInRunner.class)
public class EasyBillingTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Serials become UTF-8 bytes, the form that code() and setupVouchers take.
     */
    private static byte[] bytes(String serial)
    {
        return serial.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void addedVouchersAreKeptStoredAndGrantTheirSku() throws Exception
    {
        final EasyBilling billing = EasyBilling.getInstance(app, 42L);
        assertTrue(billing.setupVouchers(SECRET, bytes("device-1")));
        final String good = code(bytes("device-1"), "premium-20200101-20991231");
        final String foreign = code(bytes("device-2"), "premium-20200101-20991231");

        // A code made for another serial is refused alone and gives false; mixed with a good code
        // the call gives true, and only the good code is kept.
        assertFalse(billing.addVouchers(foreign));
        assertTrue(billing.addVouchers(good, foreign));
        assertTrue(billing.hasVoucher(good));
        assertFalse(billing.hasVoucher(foreign));

        // The unpaid billing stand-in owns nothing: only the voucher grants premium.
        final BlockingQueue<Object[]> owned = new ArrayBlockingQueue<Object[]>(2);
        final EasyBilling.OwnershipVerifiedListener listener =
                (sku, verified, inventory, specs) -> owned.add(new Object[]{verified, specs});
        // The answer arrives asynchronously, hence the blocking queue polled with a 30 s limit; a
        // timeout gives null and the index access then fails the test.
        billing.startOwned("premium", listener);
        Object[] answer = owned.poll(30, TimeUnit.SECONDS);
        assertEquals(true, answer[0]);
        // The Specs handed back name the voucher that granted the SKU.
        assertEquals(good, ((SimpleVoucherManager.Specs) answer[1]).code);
        // The voucher's text begins with premium, so gold stays unverified.
        billing.startOwned("gold", listener);
        assertEquals(false, owned.poll(30, TimeUnit.SECONDS)[0]);

        // Another instance reads the codes back once the first one's write reaches storage.
        for (int i = 0; !app.getSharedPreferences("EasyBilling", Context.MODE_PRIVATE).getString("vouchers", "").contains(good); i++)
        {
            assertTrue("vouchers not stored", i < 500);
            Thread.sleep(20);
        }
        // The instance number differs here, yet the voucher is still found: the stored codes
        // depend only on the secret and the serial.
        final EasyBilling again = EasyBilling.getInstance(app, 43L);
        again.setupVouchers(SECRET, bytes("device-1"));
        assertTrue(again.hasVoucher(good));
    }

    @Test
    public void aPayloadVerifiesOnlyForItsPackageSkuAndMagic()
    {
        // Builds a payload as verifyPayload expects it: package@sku@, then the Adler-32 of
        // "package@premium@42" XORed with 42.
        final Adler32 sum = new Adler32();
        sum.update((app.getPackageName() + "@premium@42").getBytes());
        final String head = app.getPackageName() + "@premium@" + (sum.getValue() ^ 42L);

        // The trailing @ field is required, since the head alone fails. Another SKU also fails, as
        // does instance number 43, which changes both the checksum input and the XOR.
        assertTrue(EasyBilling.getInstance(app, 42L).verifyPayload("premium", head + "@123456789"));
        assertFalse(EasyBilling.getInstance(app, 42L).verifyPayload("gold", head + "@123456789"));
        assertFalse(EasyBilling.getInstance(app, 42L).verifyPayload("premium", head));
        assertFalse(EasyBilling.getInstance(app, 43L).verifyPayload("premium", head + "@123456789"));
    }
}
