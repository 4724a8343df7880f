package com.ralderel.cafecore.logging;

/**
 * Tells the user (or a log) how things go.
 */
public interface StatusNotifier
{
    /** Information (Level.INFO). */
    void i(String msg);

    /** Error (Level.SEVERE). */
    void e(String msg);
}
