/*
 * Keeps an OAuth token and secret as strings and decides how to get them before connecting.
 * connect(automate) uses the current pair if both are set. Otherwise it loads saved ones unless
 * boothMode is on, or starts authorisation when automate is true. It then lets the subclass verify
 * them. Subclasses provide storage, authorisation and the actual connect.
 */
package com.ralderel.cafetweet;

import com.ralderel.cafecore.util.Strings;

public abstract class TwitterOpenAuth
{
    //---- twitter -------------------------------------------------------------------------------
    protected volatile String accessToken;
    protected volatile String accessSecret;
    protected volatile String url;
    /**
     * When true, saved credentials are never loaded, so each connect needs a current pair or a new
     * authorisation.
     */
    protected volatile boolean boothMode = false;

    final String consumerKey;

    final String consumerSecret;

    public TwitterOpenAuth(String consumerKey, String consumerSecret)
    {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getAccessSecret()
    {
        return accessSecret;
    }

    public String getUrl()
    {
        return url;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public void setAccessSecret(String accessSecret)
    {
        this.accessSecret = accessSecret;
    }

    public final boolean emptyAccessTokenSecret()
    {
        // Treats a null or empty token or secret as missing.
        return Strings.isEmptyOrNull(accessToken) || Strings.isEmptyOrNull(accessSecret);
    }

    public final boolean connect(boolean automate)
    {
        // The first test only picks where a pair may come from. With automate false and nothing
        // loaded, !automate still lets it pass, and the empty check below returns false. The
        // subclass connect runs only when both strings are present.
        if (!emptyAccessTokenSecret() || (!boothMode && loadAccessTokenSecret()) || (!automate || startAuthorization()))
        {
            if (!emptyAccessTokenSecret())
            {
                return connect(accessToken, accessSecret);
            }
        }
        return false;
    }

    public final boolean resetAccessTokenSecret()
    {
        // Clears both values and persists the cleared state; returns the store's result.
        this.accessToken = null;
        this.accessSecret = null;
        return storeAccessTokenSecret();
    }

    protected abstract boolean connect(String token, String tokenSecret);

    public abstract boolean loadAccessTokenSecret();

    public abstract boolean startAuthorization();

    public abstract boolean storeAccessTokenSecret();
}
