package com.ralderel.cafecore.crypto.simple;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the vouchers (codes that grant a product for some days) that verify against a secret.
 * <p>
 * A code reads {@code SKU-FROM-TO-MAC}: FROM and TO are the first and last day it is valid on
 * (yyyyMMdd, UTC), and MAC is the first 10 bytes, in lower-case hex, of HMAC-SHA256 keyed by the
 * secret over the serial bytes followed by the UTF-8 bytes of {@code SKU-FROM-TO}. Only the
 * holder of the secret can issue a code, and a code is bound to the serial. No secret and no code
 * ship with this class; a code that does not verify is never held.
 */
public class SimpleVoucherManager
{
    private static final String ALGORITHM = "HmacSHA256";
    private static final int MAC_BYTES = 10;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final Pattern CODE = Pattern.compile("(.+)-(\\d{8})-(\\d{8})-([0-9a-f]{20})");

    /** A verified voucher. */
    public static class Specs
    {
        public final String code;
        public final String sku;
        /** Start of the first valid day. */
        public final Date from;
        /** Start of the day after the last valid day. */
        public final Date to;

        Specs(String code, String sku, Date from, Date to)
        {
            this.code = code;
            this.sku = sku;
            this.from = from;
            this.to = to;
        }
    }

    private final Mac mac;
    private final byte[] serial;
    private final SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
    // Insertion order, so get() lists the codes in the order they were added.
    private final Map<String, Specs> held = new LinkedHashMap<String, Specs>();

    public SimpleVoucherManager(byte[] secret, byte[] serial) throws NoSuchAlgorithmException
    {
        this.mac = Mac.getInstance(ALGORITHM);
        try
        {
            mac.init(new SecretKeySpec(secret, ALGORITHM));
        }
        catch (InvalidKeyException ex)
        {
            throw new IllegalArgumentException("secret", ex);
        }
        this.serial = serial;
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        day.setLenient(false);
    }

    /**
     * Holds each code that verifies; the others are dropped.
     *
     * @return true when at least one code was added
     */
    public synchronized boolean put(String... codes)
    {
        boolean added = false;
        for (String code : codes)
        {
            if (held.containsKey(code))
            {
                continue;
            }
            Specs specs = verify(code);
            if (specs != null)
            {
                held.put(code, specs);
                added = true;
            }
        }
        return added;
    }

    /**
     * @return the held vouchers
     */
    public synchronized List<Specs> get()
    {
        return new ArrayList<Specs>(held.values());
    }

    public synchronized boolean contains(String code)
    {
        return held.containsKey(code);
    }

    /**
     * @return a held voucher for sku valid on date, or null when none is
     */
    public synchronized Specs verifyOwned(String sku, Date date)
    {
        for (Specs specs : held.values())
        {
            if (specs.sku.equals(sku) && !date.before(specs.from) && date.before(specs.to))
            {
                return specs;
            }
        }
        return null;
    }

    private Specs verify(String code)
    {
        Matcher m = CODE.matcher(code);
        if (!m.matches())
        {
            return null;
        }
        String signed = m.group(1) + "-" + m.group(2) + "-" + m.group(3);
        mac.update(serial);
        byte[] expected = mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
        byte[] given = new byte[MAC_BYTES];
        for (int i = 0; i < MAC_BYTES; i++)
        {
            given[i] = (byte) Integer.parseInt(m.group(4).substring(2 * i, 2 * i + 2), 16);
        }
        byte[] truncated = new byte[MAC_BYTES];
        System.arraycopy(expected, 0, truncated, 0, MAC_BYTES);
        // Constant time, so the time taken does not tell how much of a guess was right.
        if (!MessageDigest.isEqual(truncated, given))
        {
            return null;
        }
        try
        {
            Date from = day.parse(m.group(2));
            Date to = new Date(day.parse(m.group(3)).getTime() + DAY_MILLIS);
            return new Specs(code, m.group(1), from, to);
        }
        catch (ParseException ex)
        {
            return null;
        }
    }
}
