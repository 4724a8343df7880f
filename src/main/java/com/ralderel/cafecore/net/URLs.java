package com.ralderel.cafecore.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * URL text helpers.
 */
public final class URLs
{
    private URLs()
    {
    }

    /**
     * @return s decoded from application/x-www-form-urlencoded UTF-8, or null when s is null
     */
    public static String decode(String s)
    {
        if (s == null)
        {
            return null;
        }
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // Every Java platform supports UTF-8.
            throw new AssertionError(ex);
        }
    }
}
