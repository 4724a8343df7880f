/*
 * Stand-in for the Amazon Mobile Ads' AdError and its ErrorCode: why an ad failed to load. The
 * placeholder ads always load, so none is made today.
 */
package com.amazon.device.ads;

/**
 * A load failure: its code and message.
 */
public class AdError
{
    public enum ErrorCode
    {
        NETWORK_ERROR
    }

    private final ErrorCode code;
    private final String message;

    AdError(ErrorCode code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }
}
