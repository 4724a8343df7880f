/*
 * Runs the app's main screen, where the user enters trusted accounts and hashtags, starts or stops
 * the background tweet download, and works through the downloaded tweets in a list. A tap on a row
 * toggles retweet and a long press toggles favorite. State is shared with other components through
 * the application-wide App settings and TwitterRetweetTask. onCreate wires ads, views, saved
 * settings, the summary observer, the stage listener and the cursor adapter to that task, and
 * onStart and onStop hand this activity to it. Static fields outlive each instance, so a newly
 * created instance finishes the one it replaces.
 */
package com.welmeria.retweet;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welmeria.retweet.download.BootCompletedBroadcastReceiver;
import com.welmeria.retweet.download.ConnectivityChangeAlarmTimer;
import com.welmeria.retweet.download.DownloadBroadcastReceiver;
import com.welmeria.retweet.twitter.CursorTweetAdapter;
import com.welmeria.retweet.twitter.Tweet;
import com.welmeria.retweet.twitter.TweetDAO;
import com.welmeria.retweet.twitter.TwitterRetweetTask;
import com.ralderel.cafecore.logging.StatusNotifier;
import com.ralderel.cafecore.net.URLs;
import com.ralderel.cafecore.os.Debug;
import com.ralderel.cafecore.text.HumanDateFormat;
import com.ralderel.cafecore.text.HumanMillisFormat;
import com.ralderel.cafecore.util.GenericObserver;
import com.ralderel.cafecore.util.Strings;
import com.ralderel.cafecore.util.Uptime;
import com.ralderel.cafedroid.ads.Ads;
import com.ralderel.cafedroid.ads.AdsBanner;
import com.ralderel.cafedroid.ads.AdsInterstitial;
import com.ralderel.cafedroid.ads.admob.AdMob;
import com.ralderel.cafedroid.ads.admob.AdMobRecoverableException;
import com.ralderel.cafedroid.ads.admob.AdMobUnrecoverableException;
import com.ralderel.cafedroid.ads.amazon.AmazonAd;
import com.ralderel.cafedroid.analytics.AnalyticsTracker;
import com.ralderel.cafedroid.market.ReferrerReceiver;
import com.ralderel.cafedroid.util.AlarmTimer;
import com.ralderel.cafedroid.util.ui.ShowChangeLog;
import com.ralderel.cafedroid.util.ui.SimpleAlert;
import com.ralderel.cafetweet.TimelinePaging;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Main activity
 *
 */
public class MainActivity extends ListActivity
{
    private static final String TAG = MainActivity.class.getName();
    /**
     * Gates debug logging and the interstitial delay that the summary line shows.
     */
    private static final boolean debug = Debug.isDebuggable();

    /**
     * Static, so a change flagged from anywhere reaches whichever instance resumes next; onResume
     * consumes it once and clears it.
     */
    private static volatile boolean dataSetChanged;
    /**
     * Selects between two argument sets for the interstitial in onCreate and is cleared right
     * after, so it affects at most one creation.
     */
    private static volatile boolean playingOnStop =false;

    /**
     * Static and shared across instances; setStatus writes it before posting, so the posted
     * runnable applies the latest value.
     */
    private static volatile TimelinePaging.WorkStatus status =TimelinePaging.WorkStatus.Ready;

    private static final AnalyticsTracker analyticsTracker = AnalyticsTracker.getDefaultTracker();
    /**
     * When true, onCreate skips the interstitial and onStop skips saving and committing settings.
     */
    private static volatile boolean rotating =false;

    private AdsBanner    banner       =null;
    private AdsInterstitial interstitial =null;

    /**
     * Built from string resources by the first onCreate and reused unchanged by later instances.
     */
    private static volatile String app_name_version =null;
    /**
     * Replaced in every onCreate by the task's adapter for the new list; the row listeners read
     * and update tweets through it.
     */
    private static volatile CursorTweetAdapter cursorListAdapter =null;
    /**
     * When true, onCreate does not show the changelog.
     */
    private volatile boolean noTipsAllowed =false;

    private TextView labelHashTag  ;
    private TextView labelTrusted  ;
    private EditText editHashTag   ;
    private EditText editTrusted   ;
    private TextView summary       ;
    private SwipeRefreshLayout swipeRefresh;
    private       ListView  textList      =null;
    private   ImageButton  playerSetup    =null;
    private   ImageButton  playerBilling  =null;
    private   ImageButton  playerKey      =null;
    private   ImageButton  playerReset    =null;
    private   ImageButton  playerStop     =null;
    private   ImageButton  playerPlay     =null;

    /**
     * Created in onCreate on the UI thread; worker threads and observers post every view change
     * through it.
     */
    private volatile  Handler                       handler      ;
    private volatile  StatusNotifier                notifier =null;
    private volatile  SimpleAlert                   simpleAlert  ;
    /**
     * Checked with noTipsAllowed; either one being true suppresses the changelog.
     */
    private volatile  boolean rotated            =false;

    /**
     * Holds the newest created instance: onCreate swaps itself in and finishes the one it
     * replaced, and onDestroy clears the entry only if it still holds that instance.
     */
    private static final   AtomicReference<MainActivity> currentActivity  =new AtomicReference<MainActivity>(null);

    /**
     * Both objects come from App and are shared with the rest of the app, so writes here are seen
     * by the download components.
     */
    private final   MainPreferences      settings =App.settings;
    private final   TwitterRetweetTask   twitterDownloadTask =App.twitterDownloadTask;
    /**
     * Numbers instances in creation order: the first gets num 1, the next 2, and so on.
     */
    private static final AtomicInteger          counter  =new AtomicInteger();
    public final        int                    num      =counter.incrementAndGet();

    /**
     * Online, a pull starts a new download; offline it only calls changeCursor on the task, so no
     * network request is made.
     */
    final SwipeRefreshLayout.OnRefreshListener swipeRefreshListener=new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh()
        {
            if(App.isOnline())
                App.startDownload();
            else
                twitterDownloadTask.changeCursor();
        }
    };

    /**
     * Mirrors the task's stages on the refresh spinner: shown on connect, hidden on unconnect or
     * stop, while onStart leaves it unchanged.
     */
    final TwitterRetweetTask.StageListener stageListener=new TwitterRetweetTask.StageListener()
    {
        @Override
        public void onConnect()
        {
            swipeRefresh.setRefreshing(true);
        }

        @Override
        public void onUnconnect()
        {
            swipeRefresh.setRefreshing(false);
        }

        public void onStart()
        {}

        public void onStop()
        {
            swipeRefresh.setRefreshing(false);
        }
    };

    /**
     * Launch when clicking on a row
     */
    private final AdapterView.OnItemClickListener textListItemClickListener =new AdapterView.OnItemClickListener()
    {
        // Builds the tapped row's Tweet on the UI thread, then toggles its retweet flag on a
        // worker thread, persists it with updateRtFv, and stores it back in the adapter before the
        // UI refresh is posted.
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
        {
            // The row is read here, on the UI thread, which alone moves the list's cursor.
            Cursor cursor=cursorListAdapter.getCursor();
            cursor.moveToPosition(position);
            final Tweet tweet=cursorListAdapter.getTweet(TweetDAO.select(cursor));
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    final TweetDAO tweetDAO=twitterDownloadTask.getTweetDAO();
                    // A tweet already retweeted with a retweetedAt time is left untouched;
                    // otherwise the flag flips. Example: retweeted=false becomes true, while
                    // retweeted=true with retweetedAt null flips back to false.
                    if(!tweet.retweeted || tweet.retweetedAt==null){
                        tweet.retweeted=!tweet.retweeted;
                        tweetDAO.updateRtFv(tweet);
                        cursorListAdapter.putTweet(tweet);
                        // Adapter refresh and scrolling must run on the UI thread, so they are
                        // posted through the handler rather than run on the worker.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cursorListAdapter.notifyDataSetChanged();
                                if(tweet.retweeted)
                                {
                                    // Only after marking a tweet as retweeted does the list move,
                                    // placing the row returned by next(-1, 0, -1) at the top.
                                    final int next =cursorListAdapter.next(-1, 0, -1);
                                    textList.smoothScrollToPositionFromTop(next, 0);
                                }
                            }
                        });
                    }
                }
            })).start();
        }
    };

    /**
     * Launch on long click in row
     */
    private final AdapterView.OnItemLongClickListener textListItemLongClickListener =new AdapterView.OnItemLongClickListener()
    {
        // Same flow as a tap, but it toggles the favorite flag and scrolls using next(0, -1, -1).
        // Returning true consumes the long press, so no item click follows it.
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
        {
            Cursor cursor=cursorListAdapter.getCursor();
            cursor.moveToPosition(position);
            final Tweet tweet=cursorListAdapter.getTweet(TweetDAO.select(cursor));
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    final TweetDAO tweetDAO=twitterDownloadTask.getTweetDAO();
                    // A tweet already favorited with a favoritedAt time stays as it is; any other
                    // tweet has its flag flipped.
                    if(!tweet.favorited || tweet.favoritedAt==null){
                        tweet.favorited=!tweet.favorited;
                        tweetDAO.updateRtFv(tweet);
                        cursorListAdapter.putTweet(tweet);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cursorListAdapter.notifyDataSetChanged();
                                if(tweet.favorited)
                                {
                                    final int next =cursorListAdapter.next(0, -1, -1);
                                    textList.smoothScrollToPositionFromTop(next, 0);
                                }
                            }
                        });
                    }
                }
            })).start();
            return true;
        }
    };

    /**
     * Per-instance guard so referrer applies campaign values at most once, alongside the persisted
     * first-time flag in settings.
     */
    private volatile boolean firstTime =true;

    /**
     * Formats the interstitial delay shown in debug builds of the summary line.
     */
    private static HumanMillisFormat hmf   =new HumanMillisFormat(1
                                                        ,2
                                                        ,false);

    private static final DateTimeFormatter dtf =DateTimeFormat.shortDateTime();
    /**
     * Listener for summary statistics
     */
    private final GenericObserver<TimelinePaging, TimelinePaging.SummaryStatistics> summaryListener
            =new GenericObserver<TimelinePaging, TimelinePaging.SummaryStatistics>()
    {
        @Override
        public void update(TimelinePaging sender, TimelinePaging.SummaryStatistics data)
        {
            HumanDateFormat hdf=null;
            // A formatter is created only when lastSync is non-zero, so a task that has never
            // synced shows "?" as the time.
            if(data.lastSync != 0)
                hdf= HumanDateFormat.getMediumInstance(new Date());

            // lastSync is passed through Uptime.getTimeMillis before it becomes a Date for
            // display.
            long millis  =Uptime.getTimeMillis(data.lastSync);
            final String last = hdf!=null? hdf.format(new Date(millis)) : "?";
            
            final int    avoidMillis  =Ads.getAvoidInterstitial();
            // Empty unless this is a debug build with a positive delay; for example, debug with a
            // delay of 0 still gives "".
            final String avoidText    =
                (!debug || avoidMillis<=0)?
                "": "("+hmf.toString(avoidMillis)+")";

            // Example: counts 10, 8, 3, 1 with no sync and no delay give "dwn=10, svd=8, rtw=3,
            // fvt=1 [?] " with a trailing space.
            final String text           =
                    String.format("dwn=%d, svd=%d, rtw=%d, fvt=%d [%s] %s"
                                    ,data.tweetDownCount
                                    ,data.tweetUsedCount
                                    ,data.retweetedCount
                                    ,data.favoritedCount
                                    ,last
                                    ,avoidText)
                    ;
            // update may be called off the UI thread, so the text is set through the handler.
            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    summary.setText(text);
                }
            });
        }

        // Removes this observer from the task when it is collected; onDestroy already removes it
        // explicitly.
        @Override
        protected void finalize() throws Throwable {
            twitterDownloadTask.deleteSummaryObserver(this);
            super.finalize();
        }
    };

    /**
     * Splits both fields with App.getAsArray and focuses the first empty one. Only when both give
     * at least one entry does it save them, set Started, enable the three receivers at boot, and
     * start the download.
     */
    private void enableDownload()
    {
         final String trustedText =editTrusted.getText().toString();
         final String hashTagText =editHashTag.getText().toString();

         final String[] trusted=App.getAsArray(trustedText);
         final String[] hashTag=App.getAsArray(hashTagText);

         if(trusted.length==0)
         {
             editTrusted.requestFocus();
         }

         else if(hashTag.length==0)
         {
             editHashTag.requestFocus();
         }

         else {
             settings.setTrusted(trustedText);
             settings.setHashTag(hashTagText);
             settings.commit();

             setStatus(TimelinePaging.WorkStatus.Started);

             AlarmTimer.setBootAlarmEnabled(this, BootCompletedBroadcastReceiver.class, true);
             AlarmTimer.setBootAlarmEnabled(this, ConnectivityChangeAlarmTimer.class, true);
             AlarmTimer.setBootAlarmEnabled(this, DownloadBroadcastReceiver.class, true);

             App.startDownload();
         }
    }

    /**
     * Undoes enableDownload: disables the same three receivers, unregisters the connectivity
     * timer, stops the download and returns to Ready. onCreate restores the status from the
     * connectivity receiver's enabled state, so both methods must keep toggling it.
     */
    void disableDownload()
    {
        AlarmTimer.setBootAlarmEnabled(this, BootCompletedBroadcastReceiver.class, false);
        AlarmTimer.setBootAlarmEnabled(this, ConnectivityChangeAlarmTimer.class, false);
        AlarmTimer.setBootAlarmEnabled(this, DownloadBroadcastReceiver.class, false);

        ConnectivityChangeAlarmTimer.unregister(this);
        App.stopDownload();
        setStatus(TimelinePaging.WorkStatus.Ready);
    }

    /**
     * Must run after setContentView; the list uses android.R.id.list, the id ListActivity binds
     * its adapter to.
     */
    private void setupViews()
    {
        labelHashTag     =(TextView)  findViewById(R.id.labelHashtag );
        labelTrusted     =(TextView)  findViewById(R.id.labelTrusted );
        editHashTag      =(EditText)  findViewById(R.id.editHashtag  );
        editTrusted      =(EditText)  findViewById(R.id.editTrusted  );
        summary          =(TextView)  findViewById(R.id.summary      );
        swipeRefresh     =(SwipeRefreshLayout) findViewById(R.id.swipeRefresh );
        textList         =(ListView)  findViewById(android.R.id.list);
        playerSetup      =(ImageButton)  findViewById(R.id.setup       );
        playerBilling    =(ImageButton)  findViewById(R.id.playerBilling);
        playerKey        =(ImageButton)  findViewById(R.id.playerKey);
        playerReset      =(ImageButton)  findViewById(R.id.playerReset);
        playerStop       =(ImageButton)  findViewById(R.id.playerStop  );
        playerPlay       =(ImageButton)  findViewById(R.id.playerPlay  );
    }

    /**
     * Needs setupViews to have run first. Each button sends an analytics event tagged premium or
     * freemium after doing its action.
     */
    private void setButtonsListeners()
    {
        textList.setOnItemClickListener(textListItemClickListener);
        textList.setOnItemLongClickListener(textListItemLongClickListener);

        playerSetup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSettings(null);
                analyticsTracker.sendEvent("onClick", "playerSetup",App.isPremium()? "premium" : "freemium");
            }
        });
        playerBilling.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showBilling();
                analyticsTracker.sendEvent("onClick", "playerBilling",App.isPremium()? "premium" : "freemium");
            }
        });
        playerKey.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                twitterDownloadTask.startTwitterAuthorization();
                analyticsTracker.sendEvent("onClick", "playerKey",App.isPremium()? "premium" : "freemium");
            }
        });
        playerReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                twitterDownloadTask.reset();
                analyticsTracker.sendEvent("onClick", "playerReset",App.isPremium()? "premium" : "freemium");
            }
        });

        playerStop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                disableDownload();
                analyticsTracker.sendEvent("onClick", "playerStop",App.isPremium()? "premium" : "freemium");
            }
        });

        playerPlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                enableDownload();
                analyticsTracker.sendEvent("onClick", "playerPlay",App.isPremium()? "premium" : "freemium");
            }
        });
    }

    /**
     * Ad setup may fail, but the finally block always builds the screen, so the activity works
     * without ads.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(App.appTheme);
        setContentView(R.layout.home);

        app_name_version =app_name_version==null
                ? getString(R.string.app_name)+"  ( "+getString(R.string.version_name)+" )"
                : app_name_version;
        setTitle(app_name_version);

        handler     =new Handler();
        simpleAlert =new SimpleAlert(this, handler);

        // AdMob errors are only logged; an OutOfMemoryError also shows an alert. In all cases
        // control continues into the finally block.
        try {
            AmazonAd.setFloorPrice(12345L);

            AdMob.setRecover(Ads.Recover.AskAndThrow);
            banner = Ads.addBanner(this, R.id.mainLayout, true);

            if(!rotating){
                interstitial =Ads.addInterstitial(this).start(
                            playingOnStop?5:1
                            ,49
                            ,39
                            ,playingOnStop? 1500000
                                          : 10200000
                            , 5000
                        );

                playingOnStop = false;
            }

        }
        catch(final AdMobRecoverableException e) {
            Log.e(TAG, "Recoverable error for AdMob", e);
        }
        catch(final AdMobUnrecoverableException e) {
            Log.e(TAG, "Unrecoverable error for AdMob", e);
        }
        catch(OutOfMemoryError e){
            Log.e(TAG, "out of memory", e);
            simpleAlert.show(R.string.app_name_long, R.string.out_of_memory, R.string.ok);
        }
        finally {
            // initialize everything
            notifier=App.buildNotifier(this, handler, getClass().getSimpleName());
            // referrer runs before the settings are read, so campaign values it stores show up in
            // the two fields below.
            referrer();
            setupViews();

            final String conf_trusted = settings.getTrusted();
            final String conf_hashtag = settings.getHashTag();

            editTrusted.setText(conf_trusted);
            editHashTag.setText(conf_hashtag);

            App.loadSettings();

            twitterDownloadTask.addSummaryObserver(summaryListener);
            twitterDownloadTask.paint();
            twitterDownloadTask.setAvatarMini(App.avatarMini);

            // The connectivity receiver's boot state stands for "download running", because
            // enableDownload and disableDownload toggle it together with the other receivers.
            final boolean rtRunning = AlarmTimer.isBootAlarmEnabled(this, ConnectivityChangeAlarmTimer.class);
            setStatus( rtRunning ?
                    TimelinePaging.WorkStatus.Started : TimelinePaging.WorkStatus.Ready);

            // Focus goes to the first empty field; with both filled, the soft keyboard stays
            // hidden instead.
            if(Strings.isEmpty(conf_trusted))
                editTrusted.requestFocus();
            else if(Strings.isEmpty(conf_hashtag))
                editHashTag.requestFocus();
            else
                // both fields are filled, keep the keyboard hidden
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            twitterDownloadTask.setActivity(this);

            // Authorization starts only when the task has no token in memory and loading a stored
            // one fails.
            boolean proceedToAuthorize=
                twitterDownloadTask.emptyAccessTokenSecret()
                && !twitterDownloadTask.loadAccessTokenSecret()
                ;
            if(proceedToAuthorize)
                twitterDownloadTask.startTwitterAuthorization();
        }

        setButtonsListeners();

        if(!rotated && !noTipsAllowed)
            showChangelog();

        // Only one instance stays alive: the one this replaces is finished.
        final Activity act=currentActivity.getAndSet(this);
        if(act!=null)
            act.finish();

        // Built after the views exist; the pending change flag is cleared because the fresh
        // adapter is already current.
        cursorListAdapter=twitterDownloadTask.getCursorAdapter(this, textList);
        setListAdapter(cursorListAdapter);
        dataSetChanged                        =false;
        twitterDownloadTask.setStageListener(stageListener,handler);

        swipeRefresh.setOnRefreshListener(swipeRefreshListener);
    }

    /**
     * Callers pass a position plus one, and the clamp undoes that. Example: firstHole() of 5 gives
     * row 6 and index 5, while -1 gives row 0 and index 0.
     */
    private void smoothScroll(final int row)
    {
        final int index=Math.max(row-1,0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                textList.smoothScrollToPosition(index);
            }
        });
    }

    /**
     * The runnable reads the static field when it runs, so several quick calls all end up showing
     * the last value. Ready shows Play and enables the inputs; Started shows Stop and hides them.
     * Any other value only posts "[ unknown ]" and still disables the inputs.
     */
    private void setStatus(TimelinePaging.WorkStatus value){
        status = value;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TimelinePaging.WorkStatus status_ = status;
                switch (status_) {
                case Ready:
                    // ready for play
                    playerPlay.setVisibility(      View.VISIBLE);
                    playerStop.setVisibility(      View.GONE);
                    break;
                case Started:
                    // ready for stop
                    playerPlay.setVisibility(      View.GONE);
                    playerStop.setVisibility(      View.VISIBLE);
                    break;
                default:
                    notifier.i("[ unknown ]");
                }

                labelHashTag.setVisibility((status_== TimelinePaging.WorkStatus.Ready)?View.VISIBLE:View.GONE);
                labelTrusted.setVisibility((status_== TimelinePaging.WorkStatus.Ready)?View.VISIBLE:View.GONE);
                editHashTag.setVisibility( (status_== TimelinePaging.WorkStatus.Ready)?View.VISIBLE:View.GONE);
                editTrusted.setVisibility( (status_== TimelinePaging.WorkStatus.Ready)?View.VISIBLE:View.GONE);
                editHashTag.setEnabled(    (status_== TimelinePaging.WorkStatus.Ready));
                editTrusted.setEnabled(    (status_== TimelinePaging.WorkStatus.Ready));
                playerKey.setEnabled(      (status_== TimelinePaging.WorkStatus.Ready));
                playerReset.setEnabled(      (status_== TimelinePaging.WorkStatus.Ready));
                playerPlay.setEnabled(     (status_== TimelinePaging.WorkStatus.Ready));
            }
        });
    }

    /**
     * Writes both fields to the settings and commits; the null check keeps it from touching
     * missing settings.
     */
    void saveSettings(){
        if(settings!=null){
            settings.setTrusted(editTrusted.getText().toString());
            settings.setHashTag(editHashTag.getText().toString());
            settings.commit();
        }
    }

    /**
     * Saves first so the preferences screen sees the current text; request code 9876 is the one
     * onActivityResult answers by reloading settings.
     */
    private void showSettings(String data)
    {
        saveSettings();
        final Intent settings = new Intent(this, MainPreferenceActivity.class);
        if(data!=null)
            settings.setAction(data);
        startActivityForResult(settings,9876);
    }

    /**
     * Saves the fields before leaving for the billing screen.
     */
    private void showBilling()
    {
        saveSettings();
        final Intent billing = new Intent(this, BillingActivity.class);
        startActivityForResult(billing,9874);
    }
    @Override
    protected void onStart()
    {
        // Pairs with setActivity(null) in onStop, so the task holds this activity only between
        // onStart and onStop, or until a newer instance has taken its place.
        twitterDownloadTask.setActivity(this);
        if(debug) Log.d(TAG, "onStart");
        super.onStart();
        analyticsTracker.reportActivityStart(this);
    }

    /**
     * Reloads the cursor once if a change was flagged while this screen was not in front.
     */
    @Override
    protected void onResume()
    {
        if(dataSetChanged){
            twitterDownloadTask.changeCursor();
            dataSetChanged =false;
        }
        super.onResume();
    }

    /**
     * Static, so other components can flag new data without holding an instance.
     */
    public static void notifyDataSetChanged()
    {
        dataSetChanged =true;
    }

    /**
     * Saves the fields every time the screen leaves the foreground.
     */
    @Override
    protected void onPause(){
        super.onPause();
        saveSettings();
    }

    @Override
    protected void onStop()
    {
        // A newer instance, already started, keeps its own place in the task.
        if(currentActivity.get()==this)
            twitterDownloadTask.setActivity(null);
        // When not rotating, the fields are saved, and settings are committed again on a separate
        // thread.
        if(!rotating)
        {
            saveSettings();
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    settings.commit();
                }
            })).start();
        }
        super.onStop();
        analyticsTracker.reportActivityStop(this);
    }

    /**
     * compareAndSet leaves the entry alone if a newer instance has already taken it.
     */
    @Override
    protected void onDestroy()
    {
        currentActivity.compareAndSet(this, null);
        // The task outlives this instance: left registered, the listener would keep it alive.
        twitterDownloadTask.deleteSummaryObserver(summaryListener);
        if(debug) Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Shows the changelog only when ShowChangeLog reports an update. The ISO3 code "spa" picks the
     * Spanish page and any other language gets the English one. Returns whether it was shown.
     */
    private boolean showChangelog()
    {
        boolean result=false;
        final ShowChangeLog showChangeLog=ShowChangeLog.getInstance(this);
        if(showChangeLog.isUpdate()){
            result=true;
            String url="file:///android_asset/help/html/changelog-eng.html";
            final String language =Locale.getDefault().getISO3Language();
            if(language.equals("spa"))
                url="file:///android_asset/help/html/changelog-spa.html";

            showChangeLog.show(this, url, R.string.app_name, R.drawable.ic_launcher);
        }
        return result;
    }

    /**
     * A result for 9875 with a positive result code is only logged. For 9876, settings are
     * reloaded and the theme is set again to apply changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==9875 && resultCode>0)
        {
            if(debug) Log.d(TAG, "access accessToken and accessSecret stored");
        }

        else if(requestCode==9876)
        {
            // apply changes in settings
            App.loadSettings();
            setTheme(App.appTheme);
        }
    }

    /**
     * Copies install-campaign values into settings on a first run only. Both the instance flag and
     * the stored flag must allow it, and utm_source must be non-empty. Source becomes the trusted
     * text, and a non-empty term becomes the hashtag.
     */
    private void referrer()
    {
        final SharedPreferences prefs=
            ReferrerReceiver.getSharedPreferences(getApplicationContext());
        if(debug)  Log.d(TAG, "referrer");

        final String KEY_SOURCE= "utm_source";
        String utm_source  = prefs.getString(KEY_SOURCE, null);
        if(debug)  Log.d(TAG, KEY_SOURCE +"="+ utm_source);
        utm_source =URLs.decode(utm_source);
        if(debug)  Log.d(TAG, KEY_SOURCE +"="+ utm_source);
        // If utm_source is null or empty nothing is written and the first-time flag stays set, so
        // a later launch can still apply the values.
        if(firstTime && utm_source!=null && utm_source.length()>0 && settings.isFirstTime()){
            settings.setTrusted(utm_source);

            final String KEY_TERM= "utm_term";
            String utm_term  = prefs.getString(KEY_TERM, null);
            if(debug)  Log.d(TAG, KEY_TERM +"="+ utm_term);
            utm_term =URLs.decode(utm_term);

            if(debug)  Log.d(TAG, KEY_TERM +"="+ utm_term);
            if(utm_term!=null && utm_term.length()>0)
                settings.setHashTag(utm_term);

            // Clearing both flags and committing stops later launches from overwriting what the
            // user typed.
            firstTime =false;
            settings.setFirstTime(false);
            settings.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.home_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both hole actions scroll through smoothScroll with the adapter's position plus one; any
     * other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result =true;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_first_hole:
            smoothScroll(cursorListAdapter.firstHole()+1);
            analyticsTracker.sendEvent("onOptionsItemSelected", "action_first_hole",App.isPremium()? "premium" : "freemium");
            break;
        case R.id.action_last_hole:
            smoothScroll(cursorListAdapter.lastHole()+1);
            analyticsTracker.sendEvent("onOptionsItemSelected", "action_last_hole",App.isPremium()? "premium" : "freemium");
            break;
        default:
            result=super.onOptionsItemSelected(item);
        }
        return result;
    }
}
