/*
 * Shows the settings screen loaded from the preferences XML and tells the shared MainPreferences
 * object when any value changes. Mail-to intents launched from the screen go through startActivity
 * or startActivityForResult. Those methods rewrite SENDTO data through ManifestData.format before
 * launching, and report a failure through the notifier instead of throwing. onStart and onStop
 * report the screen's visible span to the default analytics tracker.
 */
package com.welmeria.retweet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceScreen;

import com.ralderel.cafecore.logging.StatusNotifier;
import com.ralderel.cafedroid.ads.admob.AdMob;
import com.ralderel.cafedroid.analytics.AnalyticsTracker;
import com.ralderel.cafedroid.content.Intents;
import com.ralderel.cafedroid.os.ManifestData;
import com.ralderel.cafedroid.preference.FormatPrefereceActivity;
import com.ralderel.cafedroid.util.ui.ViewsHandler;

/**
 * Preferences Activity.<br>
 * 
 * @see MainPreferences
 */
public class MainPreferenceActivity extends FormatPrefereceActivity
{    
    private static final AnalyticsTracker analyticsTracker=AnalyticsTracker.getDefaultTracker();

    private AdMob admob=null;
    
    private MainPreferences preferences=null;
    ViewsHandler vh;
    private volatile StatusNotifier notifier=null;
    
    /**
     * Static, so it is built once, from the first instance that needs it, and reused by later
     * instances of this screen.
     */
    static ManifestData manifestData=null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);      // Load the preferences from an XML resource
  
        // The result code is set once here, before anything else runs, and nothing in this class
        // changes it afterwards.
        setResult(9876);
        
        preferences=MainPreferences.getInstance(this);

        Handler h=new Handler();
        vh=new ViewsHandler(h);
        // The notifier posts through the same Handler as the views handler and is tagged with this
        // class's simple name; the mail-to paths use it for their error message.
        notifier=App.buildNotifier(this, h, this.getClass().getSimpleName());
    }

    @Override 
    @SuppressWarnings("deprecation")
    public void setPreferenceScreen (PreferenceScreen preferenceScreen)
    {
        super.setPreferenceScreen(preferenceScreen);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Runs after the superclass handling, so the flag is raised for every key the screen
        // changes.
        preferences.setModified(true);
    }

    private ManifestData getManifestData()
    {
        if (manifestData==null) manifestData=new ManifestData(this);
        return manifestData;
    }
    
    /**
     * Only SENDTO intents get their data string rewritten and re-parsed into a Uri; any other
     * action is left unchanged and the method returns false, a result both callers ignore.
     */
    private boolean replaceMailto(Intent intent)
    {
        boolean replaced=false;
        if (intent.getAction().equals(Intent.ACTION_SENDTO))
        {
            String mailTo=intent.getDataString();
            mailTo=getManifestData().format(mailTo);
            intent.setData(Uri.parse(mailTo));
            replaced=true;
        }
        return replaced;
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Any exception from the rewrite or from the launch is caught and shown as a send-email
        // failure, so it never reaches the caller.
        if (Intents.isMailTo(intent))
        {
            try 
            {
                replaceMailto(intent);
                super.startActivityForResult(intent, requestCode);
            } 
            catch (Exception ex) 
            {
                notifier.e(getString(R.string.preferences_about_send_email_failed));
            }    

        }
        else
            super.startActivityForResult(intent, requestCode);

    }    
    
    @Override
    public void startActivity(Intent intent)
    {
        if (Intents.isMailTo(intent))
        {
            try
            {
                replaceMailto(intent);
                super.startActivity(intent);
            }
            catch (Exception ex)
            {
                notifier.e(getString(R.string.preferences_about_send_email_failed));
            }
        }
        else
            super.startActivity(intent);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        analyticsTracker.reportActivityStart(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        analyticsTracker.reportActivityStop(this);
    }

}
