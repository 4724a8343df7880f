/*
 * Stand-in for the Amazon Mobile Ads' AdRegistration: keeps the app key and the logging switch
 * the placeholder ads log their loads with.
 */
package com.amazon.device.ads;

/**
 * Process-wide settings of the Amazon ads.
 */
public class AdRegistration
{
    static volatile boolean logging = false;
    static volatile String appKey = null;

    public static void enableLogging(boolean enable)
    {
        logging = enable;
    }

    public static void setAppKey(String key)
    {
        appKey = key;
    }
}
