/*
 * Gives typed getters and setters over the app's default SharedPreferences, held as one
 * process-wide instance. The first getInstance call writes the XML defaults and builds the
 * instance, and later calls return that same object. Setters share one lazily created editor under
 * a lock, and their values reach storage only when commit is called. Some settings are stored as
 * strings or checkboxes and are mapped here to enum values, bit flags or theme styles.
 */
package com.welmeria.retweet;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralderel.cafecore.net.Connectivity;
import com.ralderel.cafecore.util.Strings;
import com.ralderel.cafedroid.widget.SharedPreferencesSynchronizer;

import java.util.HashMap;
import java.util.Locale;

/**
 * Preferences class.<br>
 * 
 * Typed access to the stored preference values.
 * 
 * @see MainPreferenceActivity
 */
public class MainPreferences
{
    static volatile MainPreferences instance=null;
    
    private final static Locale inceptionLocale=Locale.getDefault();

    final SharedPreferencesSynchronizer settings;
    
    private final Object lock=new Object();
    /**
     * Null until the first setter call; commit writes it out and clears it, so the next setter
     * starts a fresh editor.
     */
    volatile SharedPreferences.Editor editor=null;
    /**
     * Starts true, so a fresh instance counts as modified before any change is seen.
     */
    volatile boolean modified=true;
    
    MainPreferences(final Context ctx) 
    {
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(ctx);
        settings=new SharedPreferencesSynchronizer(sp,1234);
    }

    public static synchronized MainPreferences getInstance(Context ctx)
    {
        if (instance==null)
        {
            // With readAgain false, the XML defaults are applied only if they have not been
            // applied before, so stored user values are not overwritten.
            PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false);
        
            instance=new MainPreferences(ctx);
        
            instance.updateVersion();
        }
        return instance;
    }
    
    public void load()
    {
        settings.load();
    }
    
    /**
     * Setters already hold lock when they call this; Java monitors are reentrant, so the nested
     * synchronized block does not deadlock.
     */
    private SharedPreferences.Editor edit()
    {
        synchronized(lock)
        {
            if (editor==null)
            {
                editor=settings.edit();
            }
            return editor;
        }
    }
    
    public void commit()
    {
        synchronized(lock)
        {
            // Committing with no pending edits only resets the field; the editor's commit writes
            // synchronously, and its boolean result is not checked.
            if (editor!=null)
            {
                editor.commit();
            }
            
            editor=null;
        }
    }
    
    public void setModified(boolean modified)
    {
        this.modified=modified;
    }
    
    boolean updateVersion()
    {
        boolean updated=false;
        
        settings.getInt("version.code", 0);
        
        return updated;
    }

    public boolean isFirstTime()
    {
        return settings.getBoolean("firsttime", true);
    }

    public void setFirstTime(boolean value)
    {
        synchronized(lock)
        {
            edit().putBoolean("firsttime", value);
        }
    }
    
    public String getTrusted()
    {
        return settings.getString("trusted", "");
    }
    
    public void setTrusted(String value)
    {
        synchronized(lock)
        {
            edit().putString("trusted", value);
        }
    }

    public String getHashTag()
    {
        return settings.getString("hashtag", "");
    }
    
    public void setHashTag(String value)
    {
        synchronized(lock)
        {
            edit().putString("hashtag", value);
        }
    }

    public int getAwakeHour()
    {
        return settings.getInt("retweet.awake.hour", 0);
    }

    public int getSleepHour()
    {
        return settings.getInt("retweet.sleep.hour", 0);
    }

    public int getBatteryLevel()
    {
        return settings.getInt("retweet.battery.level", 0);
    }

    public int getSyncThreshold()
    {
        return settings.getInt("shake.threshold", 0);
    }
    
    /**
     * Matching is exact and case-sensitive: wifi gives Wifi, disabled gives Disabled, and any
     * other string, including the default enabled, gives Enabled.
     */
    private Connectivity.Mode getConnectivity(final String mode)
    {
        // default ==> Enabled
        Connectivity.Mode conn=Connectivity.Mode.Enabled;

        // wifi ==> Wifi
        if (mode.equals("wifi"))
        {
            conn=Connectivity.Mode.Wifi;
        }
        // disabled ==> Disabled
        else if (mode.equals("disabled"))
        {
            conn=Connectivity.Mode.Disabled;
        }
        
        return conn;
    }
    public Connectivity.Mode getTweetsConnectivity()
    {
        return getConnectivity(settings.getString("connectivity.tweets", "enabled"));
    }

    public Connectivity.Mode getAvatarsConnectivity()
    {
        return getConnectivity(settings.getString("connectivity.avatars", "enabled"));
    }

    public Connectivity.Mode getImagesConnectivity()
    {
        return getConnectivity(settings.getString("connectivity.images", "enabled"));
    }

    public int getRetweetKeepMax()
    {
        return settings.getInt("retweet.keep.max", 0);
    }

    public int getNotifyStagesMode()
    {
        int stages=0;
        // The notify.mode value is parsed and OR'ed in as it is, then each checkbox adds one bit
        // from 4 up to 128; for example mode 2 with morse and tweets checked gives 2|4|32 = 38.
        stages|=Strings.safeParseInt(settings.getString("notify.mode", "0"));
        stages|=settings.getBoolean("notify.morse", false)?4:0;
        stages|=settings.getBoolean("notify.start", false)?8:0;
        stages|=settings.getBoolean("notify.stop", false)?16:0;
        stages|=settings.getBoolean("notify.tweets", false)?32:0;
        stages|=settings.getBoolean("notify.retweet", false)?64:0;
        stages|=settings.getBoolean("notify.favorite", false)?128:0;
        
        return stages;
    }

    public boolean isToasts()
    {
        return settings.getBoolean("ui.toasts", true);
    }    

    public boolean isAvatarMini()
    {
        return settings.getBoolean("ui.avatar.mini", false);
    }
    
    public int getTheme()
    {
        final String theme=settings.getString("ui.theme", "dark");
        
        // The stored name is looked up in themeMap, so the default dark yields AppBaseTheme and
        // light yields AppBaseTheme_Light.
        return themeMap.get(theme);
    }

    private static final HashMap<String, Integer> themeMap=new HashMap<String, Integer>()
    {
        {
            put("dark" , R.style.AppBaseTheme);
            put("light" , R.style.AppBaseTheme_Light);
        }
    };
}
