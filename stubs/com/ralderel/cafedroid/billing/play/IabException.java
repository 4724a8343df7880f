/*
 * Stand-in for the Google Play billing helper's IabException: a billing call that failed, with the
 * failure's IabResult as its message.
 */
package com.ralderel.cafedroid.billing.play;

/**
 * Failure of a billing call.
 */
public class IabException extends Exception {
    IabException(IabResult result) {
        super(result.getMessage());
    }
}
