/*
 * Stand-in for Google Play services' ConnectionResult: the result code that means the services
 * are there and usable.
 */
package com.google.android.gms.common;

/**
 * Result codes of the Google Play services checks.
 */
public class ConnectionResult
{
    public static final int SUCCESS = 0;
}
