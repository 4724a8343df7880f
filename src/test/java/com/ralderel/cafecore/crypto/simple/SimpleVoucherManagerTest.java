/*
 * Tests SimpleVoucherManager against codes made here the way an issuer makes them. The code is an
 * HMAC-SHA256 keyed with SECRET over the device serial and then the SKU-FROM-TO text, and its
 * first 10 bytes are added as 20 hex digits. Five altered codes must all be turned away and leave
 * the store empty. The good code must then be stored and verify only inside its dates and only for
 * its SKU.
 */
package com.ralderel.cafecore.crypto.simple;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SimpleVoucherManagerTest
{
    public static final byte[] SECRET = "the issuer's secret".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SERIAL = "device-1".getBytes(StandardCharsets.UTF_8);

    /** A code as the issuer makes it: SKU-FROM-TO and the first 10 bytes of its HMAC, in hex. */
    public static String code(byte[] serial, String signed) throws Exception
    {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        // The serial goes into the MAC before the signed text, so a code made for device-2 does
        // not verify for device-1.
        mac.update(serial);
        final byte[] sum = mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
        final StringBuilder code = new StringBuilder(signed).append('-');
        for (int i = 0; i < 10; i++)
        {
            // A Byte formats as unsigned, so a byte of -1 gives "ff" and every byte gives exactly
            // two digits.
            code.append(String.format("%02x", sum[i]));
        }
        return code.toString();
    }

    private static Date at(String instant)
    {
        return Date.from(Instant.parse(instant));
    }

    @Test
    public void aGoodCodeHoldsForItsSkuAndDaysOnlyAndOthersNever() throws Exception
    {
        final SimpleVoucherManager vouchers = new SimpleVoucherManager(SECRET, SERIAL);
        final String good = code(SERIAL, "premium-20240301-20240331");
        final char last = good.charAt(good.length() - 1);

        // The five bad codes are a changed end date, a flipped last digit (1 if it was 0, else 0,
        // so it always differs), another device, the day 20240230 that does not exist, and the
        // whole code in upper case.
        assertFalse(vouchers.put(good.replace("-20240331-", "-20250331-"),
                good.substring(0, good.length() - 1) + (last == '0' ? '1' : '0'),
                code("device-2".getBytes(StandardCharsets.UTF_8), "premium-20240301-20240331"),
                code(SERIAL, "premium-20240230-20240331"), good.toUpperCase()));
        assertTrue(vouchers.get().isEmpty());

        assertTrue(vouchers.put(good));
        assertTrue(vouchers.contains(good));
        // Both end days count in full, in UTC from at(): the first second of March 1 and the last
        // second of March 31 are in, and a second on either side is out.
        assertNotNull(vouchers.verifyOwned("premium", at("2024-03-01T00:00:00Z")));
        assertNotNull(vouchers.verifyOwned("premium", at("2024-03-31T23:59:59Z")));
        assertNull(vouchers.verifyOwned("premium", at("2024-02-29T23:59:59Z")));
        assertNull(vouchers.verifyOwned("premium", at("2024-04-01T00:00:00Z")));
        assertNull(vouchers.verifyOwned("gold", at("2024-03-15T12:00:00Z")));
    }
}
