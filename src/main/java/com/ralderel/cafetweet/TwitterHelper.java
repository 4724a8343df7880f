/*
 * Carries out the Twitter OAuth flow on top of TwitterOpenAuth with twitter4j. A private Twitter
 * instance checks stored tokens in connect(token, secret). requestToken() then requestAccess(pin)
 * get and store new credentials. getTwitterInstance() configures the shared TwitterFactory
 * singleton for use by paging code. A lock serialises the methods that use the private instance.
 */
package com.ralderel.cafetweet;

import java.util.logging.Level;
import java.util.logging.Logger;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public abstract class TwitterHelper extends TwitterOpenAuth
{
    //----- twitter -------------------------------------------------------------------------------
    private volatile AccessToken accessToken;
    /**
     * Set by requestToken() and needed by requestAccess(), so those two must be called in that
     * order.
     */
    private volatile RequestToken requestToken;
    /**
     * Private instance used only for verifying and getting tokens, separate from the singleton
     * returned by getTwitterInstance().
     */
    private final Twitter twitter;
    private final Object lock = new Object();

    public TwitterHelper(String consumerKey, String consumerSecret)
    {
        super(consumerKey, consumerSecret);
        this.twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
    }

    /**
     * The token is kept only after verifyCredentials() succeeds. Any failure is logged, puts back
     * the token kept before, so a rejected one does not stop requestToken(), and yields false.
     */
    @Override
    protected boolean connect(String token, String tokenSecret)
    {
        synchronized (lock)
        {
            boolean ret = false;
            if (token != null && tokenSecret != null)
            {
                final AccessToken at = new AccessToken(token, tokenSecret);
                try
                {
                    twitter.setOAuthAccessToken(at);
                    twitter.verifyCredentials();
                    this.accessToken = at;
                    ret = true;
                }
                catch (TwitterException ex)
                {
                    twitter.setOAuthAccessToken(this.accessToken);
                    Logger.getLogger(TwitterHelper.class.getName()).log(Level.SEVERE, null, ex);
                }
                catch (Exception ex)
                {
                    twitter.setOAuthAccessToken(this.accessToken);
                    Logger.getLogger(TwitterHelper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return ret;
        }
    }

    public boolean requestToken() throws TwitterException
    {
        synchronized (lock)
        {
            // The request token and secret are stored as the current token pair for the time
            // being, and url becomes the page where the user grants access.
            requestToken = twitter.getOAuthRequestToken();
            setAccessToken(requestToken.getToken());
            setAccessSecret(requestToken.getTokenSecret());
            url = requestToken.getAuthorizationURL();
            return !emptyAccessTokenSecret();
        }
    }

    public boolean requestAccess(String pin) throws TwitterException
    {
        synchronized (lock)
        {
            // A non-empty PIN uses the PIN exchange; otherwise the exchange runs on the request
            // token alone. The result is stored in the AccessToken field, and its strings are then
            // saved through storeAccessTokenSecret.
            accessToken = pin != null && pin.length() > 0 ? twitter.getOAuthAccessToken(requestToken,
                    pin) : twitter.getOAuthAccessToken(requestToken);
            setAccessToken(accessToken.getToken());
            setAccessSecret(accessToken.getTokenSecret());
            storeAccessTokenSecret();
            return !emptyAccessTokenSecret();
        }
    }

    public Twitter getTwitterInstance()
    {
        // The static oauthTwitter remembers which singleton has been configured, so only the first
        // call sets consumer and token. Later calls from any helper return it unchanged.
        // accessToken here is this class's AccessToken field, which hides the inherited string.
        synchronized (oauthLock)
        {
            final Twitter twitter = TwitterFactory.getSingleton();
            if (!twitter.equals(oauthTwitter))
            {
                twitter.setOAuthConsumer(consumerKey, consumerSecret);
                twitter.setOAuthAccessToken(accessToken);
                oauthTwitter = twitter;
            }
            return twitter;
        }
    }
    // -------------------------------------------------------------------------
    private static final Object oauthLock = new Object();
    private static volatile Twitter oauthTwitter = null;

    // -------------------------------------------------------------------------
    public void close()
    {
        // Clears the stored strings and the private instance's token; the shared singleton is left
        // as configured.
        setAccessToken(null);
        setAccessSecret(null);
        twitter.setOAuthAccessToken(null);
    }
}
