package com.welmeria.retweet;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.welmeria.retweet.download.ConnectivityChangeAlarmTimer;
import com.welmeria.retweet.twitter.TwitterRetweetTask;
import com.ralderel.cafecore.logging.StatusNotifier;
import com.ralderel.cafecore.os.Debug;
import com.ralderel.cafecore.crypto.simple.SimpleVoucherManager;
import com.ralderel.cafedroid.analytics.AnalyticsBuilder;
import com.ralderel.cafedroid.billing.play.EasyBilling;
import com.ralderel.cafedroid.billing.play.Inventory;
import com.ralderel.cafedroid.logging.LogStatusNotifier;
import com.ralderel.cafedroid.logging.ToastStatusNotifier;
import com.ralderel.cafedroid.net.AndroidConnectivity;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * The application: settings and the download task are built here, before any activity, since
 * MainActivity reads them in its field initializers.
 */
public class App extends Application
{
    private static final String TAG = App.class.getSimpleName();
    private static final boolean debug = Debug.isDebuggable();

    /**
     * The magic number and the product of the premium purchase, shared with BillingActivity.
     */
    static final long BILLING_MAGIC = 2718281828L;
    static final String PREMIUM_SKU = "premium";

    static volatile MainPreferences settings = null;
    public static volatile TwitterRetweetTask twitterDownloadTask = null;
    static volatile int appTheme = R.style.AppBaseTheme;
    static volatile boolean avatarMini = false;

    private static volatile App instance = null;
    private static volatile AndroidConnectivity connectivity = null;
    private static volatile boolean premium = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;

        // The activities take AnalyticsTracker.getDefaultTracker() in static fields, so the builder
        // must be there before their classes load.
        AnalyticsBuilder.setDefaultBuilder(AnalyticsBuilder.newBuilder(this, R.xml.analytics, false));

        connectivity = new AndroidConnectivity(this);
        settings = MainPreferences.getInstance(this);
        twitterDownloadTask = new TwitterRetweetTask(this);
        // A download started by the alarm, with no activity shown, runs with the stored settings too.
        loadSettings();

        // The daemon keeps the premium state current while the app runs.
        EasyBilling.getInstance(this, BILLING_MAGIC).startDaemon(Arrays.asList(PREMIUM_SKU),
            new EasyBilling.OwnershipVerifiedListener()
            {
                @Override
                public void onOwnershipVerified(String sku, boolean verified, Inventory inv,
                        SimpleVoucherManager.Specs specs)
                {
                    if (PREMIUM_SKU.equals(sku))
                    {
                        premium = verified;
                    }
                }
            }, 3600000, 60000, false);
    }

    public static boolean isOnline()
    {
        return connectivity.isEnabled();
    }

    public static void startDownload()
    {
        startDownload(false);
    }

    /**
     * The alarm's own start passes true: the periodic alarm is already registered then, while the
     * user's start registers it, as nothing else does until a reboot or a connectivity change.
     */
    public static void startDownload(boolean alarm)
    {
        twitterDownloadTask.startDownload(getAsArray(settings.getHashTag()),
                getAsArray(settings.getTrusted()), settings.getNotifyStagesMode());

        if (!alarm)
        {
            ConnectivityChangeAlarmTimer.register(instance, false);
        }
    }

    public static void stopDownload()
    {
        twitterDownloadTask.stopDownload();
    }

    /**
     * The entries of a trusted or hashtag field, split on commas and blanks. They are lowercased,
     * as the task compares them with lowercased names and texts. Leading separators give no empty
     * entry, which would match every text; text of separators only gives none.
     */
    static String[] getAsArray(String text)
    {
        final String trimmed = text.toLowerCase().replaceFirst("^[\\s,]+", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("[\\s,]+");
    }

    static boolean isPremium()
    {
        return premium;
    }

    static StatusNotifier buildNotifier(Context context, Handler handler, String tag)
    {
        return settings.isToasts()
                ? new ToastStatusNotifier(context, handler, Level.INFO, Level.WARNING)
                : new LogStatusNotifier(context, tag, Level.INFO);
    }

    /**
     * Reads the settings again and hands each on to the task.
     */
    static void loadSettings()
    {
        settings.load();

        twitterDownloadTask.setRetweetKeepMax(settings.getRetweetKeepMax());
        twitterDownloadTask.setConnectivityMode(settings.getTweetsConnectivity(),
                settings.getAvatarsConnectivity(), settings.getImagesConnectivity());
        twitterDownloadTask.setBatteryLevel(settings.getBatteryLevel());

        avatarMini = settings.isAvatarMini();
        twitterDownloadTask.setAvatarMini(avatarMini);
        appTheme = settings.getTheme();
    }
}
