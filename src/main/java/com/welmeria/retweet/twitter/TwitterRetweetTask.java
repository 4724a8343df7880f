/*
 * Runs an automatic retweet-and-favorite loop over the home timeline. AndroidTimelinePaging feeds
 * each downloaded status to downloadListener. That listener stores, through TweetDAO, only tweets
 * whose author is trusted and whose text holds a filtered hashtag. When a round ends, the paging
 * hooks announce new tweets, send pending retweets and favorites through upload, and trim the
 * table toward retweetKeepMax. Loop and round stages start and stop DownloadService, reach an
 * optional StageListener through a Handler, and play sound or vibration patterns selected by the
 * notifyStagesMode bit mask. The database opens lazily on the first getTweetDAO call.
 */
package com.welmeria.retweet.twitter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import android.widget.ListView;

import com.welmeria.retweet.R;
import com.welmeria.retweet.cache.AvatarLoader;
import com.welmeria.retweet.download.DownloadService;
import com.ralderel.cafecore.net.Connectivity;
import com.ralderel.cafecore.os.Debug;
import com.ralderel.cafecore.text.MorseCode;
import com.ralderel.cafecore.util.GenericObserver;
import com.ralderel.cafecore.util.concurrent.DelayBarrier;
import com.ralderel.cafedroid.media.PlayPattern;
import com.ralderel.cafedroid.media.PlaySound;
import com.ralderel.cafedroid.media.PlayVibrator;
import com.ralderel.cafedroid.net.AndroidConnectivity;
import com.ralderel.cafedroid.os.Storage;
import com.ralderel.cafedroid.preference.AsyncSharedPreferences;
import com.ralderel.cafedroid.util.ui.ImageLoader;
import com.ralderel.cafetweet.TimelinePaging;
import com.ralderel.twitter4android.AndroidTimelinePaging;
import com.ralderel.twitter4android.AndroidTwitterHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusListener;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterRetweetTask {

    private static final String TAG = TwitterRetweetTask.class.getSimpleName();
    private final boolean debug = Debug.isDebuggable();
    private final Context context;
    private final AsyncSharedPreferences sp;
    private final AndroidTwitterHelper twitterHelper;
    private final AndroidConnectivity connectivityAvatars;
    private final AndroidTimelinePaging homeTimelinePaging;
    private final ImageLoader imageLoader;
    private final AvatarLoader avatarLoader;
    /**
     * Guards filter updates, mode changes, database opening, cursor swaps and stage dispatch;
     * onStatus holds it while saving, so saving a status and dispatching a stage are serialized.
     */
    private final Object lock = new Object();
    /**
     * Lowercase substrings searched for in each tweet's lowercased text. startDownload appends to
     * it, so entries accumulate across calls and duplicates are kept. An empty list rejects every
     * tweet.
     */
    private final ArrayList<String> hashtagFilter = new ArrayList<String>();
    /**
     * Compared against the lowercased author screen name, so only lowercase entries can match; an
     * empty set rejects every tweet.
     */
    private final HashSet<String> trustedFilter = new HashSet<String>();
    /**
     * Monitor that onStatus calls notifyAll on after saveTweet returns normally, waking any thread
     * waiting on it.
     */
    private final Object availableTweets = new Object();
    /**
     * Client used by upload and getAvatarUrl; upload refreshes it from the paging at each start,
     * while getAvatarUrl fills it only when it is null.
     */
    private volatile Twitter twitter = null;
    /**
     * Set once a tweet passes both filters and reset only in onStartLoop, so it spans every round
     * of a loop; it gates the new-tweets notice and trimming.
     */
    private volatile boolean loopTweets = false;
    /**
     * Set when a matching tweet is neither retweeted nor favorited; cleared together with
     * loopTweets at loop start.
     */
    private volatile boolean loopBlanks = false;
    private volatile PlayPattern playPattern = null;
    /**
     * Bit mask: the low two bits pick the player, 4 picks Morse patterns, and 8, 16, 32, 64, 128
     * and 256 enable the start, stop, tweets, retweet, favorite and error patterns.
     */
    private volatile int notifyStagesMode = 0;
    private final HashSet<String> rewardUsers = new HashSet<String>();
    private volatile int batteryLevel = 0;
    /**
     * Static patterns built once for all instances. The simple set reuses the Morse error prosign,
     * so the error pattern is the same in both modes.
     */
    private static final MorseCode morse = new MorseCode(10, 10);
    private static final int morseTweetsPattern[] = morse.pattern("T", true);
    private static final int morseRetweetPattern[] = morse.pattern("R", true);
    private static final int morseFavoritePattern[] = morse.pattern("F", true);
    private static final int morseStartPattern[] = morse.pattern("KA", true);
    private static final int morseStopPattern[] = morse.prosign("AR", true);
    private static final int morseErrorPattern[] = morse.prosign("HH", true);
    private static final int simpleTweetsPattern[] = morse.pattern("s", true);
    private static final int simpleRetweetPattern[] = morse.pattern("e", true);
    private static final int simpleFavoritePattern[] = morse.pattern("t", true);
    private static final int simpleStartPattern[] = morse.pattern("i", true);
    private static final int simpleStopPattern[] = morse.pattern("m", true);
    private static final int simpleErrorPattern[] = morseErrorPattern;
    private volatile TwitterDbHelper dbHelper;
    private volatile TweetDAO tweetDAO;
    /**
     * Row count the task tracks: seeded by selectCount when the database opens, raised by each
     * committed insert, and set to retweetKeepMax after a successful trim.
     */
    private volatile int retweetKeepCount = 0;
    private volatile int retweetKeepMax = 0;
    /**
     * Current patterns, swapped as a group by setNotifyStagesMode between the Morse and simple
     * sets.
     */
    private volatile int tweetsPattern[];
    private volatile int retweetPattern[];
    private volatile int favoritePattern[];
    private volatile int startPattern[];
    private volatile int stopPattern[];
    private volatile int errorPattern[];
    /**
     * Static, so both barriers pace every instance: the first is awaited before each retweet and
     * favorite call, the second before each played pattern.
     */
    private final static DelayBarrier retweetDelayBarrier = new DelayBarrier(4321, true, 12345);
    private final static DelayBarrier patternDelayBarrier = new DelayBarrier(4321);
    /**
     * Thread for listener callbacks and adapter cursor swaps; when null, listener callbacks run on
     * the calling thread and changeCursor does nothing.
     */
    private Handler stageHandler = null;
    private StageListener stageListener = null;
    /**
     * Static lock that serializes DownloadService connect, disconnect and notify calls across
     * instances.
     */
    private static final Object serviceLock = new Object();
    /**
     * When true, getAvatarUrl returns the mini profile image URL instead of the normal one.
     */
    private volatile boolean avatarMini = false;
    /**
     * Receives each status homeTimelinePaging downloads; only onStatus acts, and the other
     * callbacks ignore their notices.
     */
    private final StatusListener downloadListener = new StatusListener() {
        @Override
        public void onStatus(Status status) {
            Tweet tweet = new Tweet(status);
            if (debug) {
                Log.v(TAG, "onStatus");
            }
            // The lock keeps filters and mode from changing mid-save; paint sits in finally so
            // observers refresh even when saving throws.
            synchronized (lock) {
                try {
                    saveTweet(tweet);

                    synchronized (availableTweets) {
                        availableTweets.notifyAll();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "insert", ex);
                } finally {
                    paint();
                }
            }
        }

        @Override
        public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
        }

        @Override
        public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
        }

        @Override
        public void onScrubGeo(long userId, long upToStatusId) {
        }

        @Override
        public void onStallWarning(StallWarning warning) {
        }

        @Override
        public void onException(Exception ex) {
        }
    };

    /**
     * Uses the application context so the task holds no reference to a passed Activity.
     */
    public TwitterRetweetTask(Context context) {
        this.context = context.getApplicationContext();

        this.sp = new AsyncSharedPreferences(context.getSharedPreferences(TAG, Context.MODE_PRIVATE), 4321);
        this.twitterHelper = AndroidTwitterHelper.getInstance(context, 9875, sp);

        this.connectivityAvatars = new AndroidConnectivity(context, 1234);
        // Hook order: onStartLoop clears the flags and connects, onStartRound signals the start,
        // onStopRound does the round's work, and onStopLoop refreshes the list and disconnects.
        this.homeTimelinePaging = new AndroidTimelinePaging(context, "home", TimelinePaging.Timeline.Home, twitterHelper, downloadListener) {
            @Override
            protected void onStartLoop() {
                // Cleared before super.onStartLoop so the flags reflect only tweets saved during
                // this loop.
                loopTweets = false;
                loopBlanks = false;
                super.onStartLoop();
                onConnectStage();
            }

            @Override
            protected void onStartRound() {
                super.onStartRound();
                onStartStage();
                playPattern(startPattern, 8);
            }

            @Override
            protected void onStopRound() {
                // The stop pattern is in finally, so it plays (when bit 16 is set) even if
                // notifying, uploading or trimming throws.
                try {
                    paint();

                    // loopTweets is not cleared per round, so once a loop stores a tweet every
                    // later round of that loop notifies again.
                    if (loopTweets) {
                        notifyTweets();
                        playPattern(tweetsPattern, 32);
                    }

                    onStopStage();
                    upload();
                    deleteOld();
                } finally {
                    playPattern(stopPattern, 16);
                }
            }

            @Override
            protected void onStopLoop() {
                changeCursor();
                onUnconnectStage();
                super.onStopLoop();
            }

            // Trims only in loops that stored a tweet. Example: count 120 with max 100 calls
            // deleteOlder(20) and sets the count to 100. A failed delete rolls back and leaves
            // 120, so the next round retries.
            private void deleteOld() {
                if (loopTweets && (retweetKeepCount > retweetKeepMax)) {
                    tweetDAO.begin();
                    try {
                        tweetDAO.deleteOlder(retweetKeepCount - retweetKeepMax);
                        tweetDAO.commit();

                        retweetKeepCount = retweetKeepMax;
                    } catch (Exception ex) {
                        Log.e(TAG, "delete", ex);
                        tweetDAO.rollback();
                    }
                }
                paint();
            }
        };

        // An IOException leaves avatarLoader null, and imageLoader null too unless the ImageLoader
        // was built before the failure.
        ImageLoader aImageLoader = null;
        AvatarLoader aAvatarLoader;
        try {
            File cacheDir = Storage.getCacheStorageDir(context);

            aImageLoader = new ImageLoader(
                    context,
                    new File(cacheDir, "images"),
                    R.drawable.ic_photo, // image loading
                    true,
                    50 * 1024 * 1024,
                    128 * 1024,
                    15000);

            aAvatarLoader = new AvatarLoader(
                    aImageLoader,
                    new File(cacheDir, "avatars"),
                    R.drawable.ic_avatar, // image loading
                    50 * 1024 * 1024) {
                // Avatar URLs resolve through getAvatarUrl, which may call the Twitter API.
                @Override
                protected String getAvatarUrl(String userScreenName) {
                    return TwitterRetweetTask.this.getAvatarUrl(userScreenName);
                }
            };
        } catch (IOException ex) {
            Log.e(TAG, "constructor", ex);
            aAvatarLoader = null;
        }

        this.imageLoader = aImageLoader;
        this.avatarLoader = aAvatarLoader;
        // Applies the initial mode 0: simple patterns and no player, so every pattern field is set
        // before the first round.
        setNotifyStagesMode(notifyStagesMode);
    }

    /**
     * Example: mode 69 (64+4+1) selects Morse patterns and a PlaySound player and enables only the
     * retweet pattern; low bits of 0 or 3 leave no player, so nothing plays.
     */
    private void setNotifyStagesMode(int notifyStagesMode) {
        synchronized (lock) {
            this.notifyStagesMode = notifyStagesMode;

            // bit 4 selects morse patterns, the low two bits select sound (1) or vibration (2)
            boolean morse = (notifyStagesMode & 4) == 4;

            tweetsPattern = morse ? morseTweetsPattern : simpleTweetsPattern;
            retweetPattern = morse ? morseRetweetPattern : simpleRetweetPattern;
            favoritePattern = morse ? morseFavoritePattern : simpleFavoritePattern;
            startPattern = morse ? morseStartPattern : simpleStartPattern;
            stopPattern = morse ? morseStopPattern : simpleStopPattern;
            errorPattern = morse ? morseErrorPattern : simpleErrorPattern;

            switch (3 & notifyStagesMode) {
                case 1:
                    playPattern = new PlaySound(800, true, 8000);
                    break;
                case 2:
                    playPattern = new PlayVibrator(context);
                    break;
                default:
                    playPattern = null;
                    break;
            }
        }
    }

    /**
     * Filters are appended, not replaced. The mode is applied before the paging starts, so the
     * first round already uses it.
     */
    public void startDownload(String hashtagFilter[], String trustedFilter[], int notifyStagesMode) {
        synchronized (lock) {
            this.hashtagFilter.addAll(Arrays.asList(hashtagFilter));
            this.trustedFilter.addAll(Arrays.asList(trustedFilter));
            setNotifyStagesMode(notifyStagesMode);
            homeTimelinePaging.start();
        }
    }

    public void stopDownload() {
        synchronized (lock) {
            homeTimelinePaging.stop();
        }
    }

    /**
     * Plays only when every bit of stage is set in the mode and a player exists; the calling
     * thread first blocks on the shared barrier.
     */
    private void playPattern(int pattern[], int stage) {
        if (((notifyStagesMode & stage) == stage) && (playPattern != null)) {
            patternDelayBarrier.await();
            playPattern.play(pattern);
        }
    }

    /**
     * Counts every status reaching saveTweet, including the ones the filters reject.
     */
    private volatile int countTweet = 0;
    private final Object reweetLock = new Object();

    /**
     * A tweet is stored only if its author is trusted and its text holds at least one filter
     * entry. The loop flags are set before the insert, so a failed insert still marks the loop as
     * having tweets.
     */
    private void saveTweet(Tweet tweet) {
        synchronized (reweetLock) {
            countTweet++;
            boolean trusted = trustedFilter.contains(tweet.userScreenName.toLowerCase());
            if (!trusted) {
                if (debug) {
                    Log.v(TAG, "saveTweet untrusted=" + tweet.userScreenName);
                }
            } else {// search for tags
                boolean tag = false;
                String msg = tweet.msg.toLowerCase();
                // Stops at the first entry found in the text.
                for (int i = 0; !tag && i < hashtagFilter.size(); i++) {
                    tag = msg.contains(hashtagFilter.get(i));
                }

                if (!tag) {
                    if (debug) {
                        Log.v(TAG, "saveTweet no tags found");
                    }
                } else {
                    if (debug) {
                        Log.v(TAG, "saveTweet tweet" + tweet);
                    }

                    // neither retweeted nor favorited yet
                    if (!tweet.favorited && !tweet.retweeted) {
                        loopBlanks = true;
                    }

                    loopTweets = true;

                    // The database opens on first use: a round started by the alarm, with no
                    // activity shown, comes here first.
                    final TweetDAO tweetDAO = getTweetDAO();
                    tweetDAO.begin();
                    try {
                        tweetDAO.insert(tweet);
                        tweetDAO.commit();

                        // increase count
                        retweetKeepCount++;

                        // let's try to set the avatar
                        avatarLoader.loadAvatar(null, tweet.userScreenName, 0, 0);

                    } catch (Exception ex) {
                        Log.e(TAG, "insert", ex);
                        tweetDAO.rollback();
                    }
                }
            }
        }
    }

    /**
     * notifies the observers of the timeline
     */
    public void paint() {
        homeTimelinePaging.notifyObservers();
    }

    /**
     * Short-circuit: a load is tried only when the helper reports an empty secret. The result is
     * true only when the secret is empty and the load fails.
     */
    public boolean emptyAccessTokenSecret() {
        return twitterHelper.emptyAccessTokenSecret()
                && !twitterHelper.loadAccessTokenSecret();
    }

    public boolean loadAccessTokenSecret() {
        return twitterHelper.loadAccessTokenSecret();
    }

    public void startTwitterAuthorization() {
        twitterHelper.startAuthorization();
    }

    public void setBatteryLevel(int level) {
        this.batteryLevel = level;
        homeTimelinePaging.setBatteryLevel(level);
    }

    public void setRetweetKeepMax(int value) {
        this.retweetKeepMax = value;
    }

    /**
     * Runs once under lock. The count is seeded from the table so trimming accounts for rows
     * already stored.
     */
    private void initDatabase() {
        synchronized (lock) {
            if (this.dbHelper == null) {
                dbHelper = new TwitterDbHelper(this.context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                tweetDAO = new TweetDAO(db);

                retweetKeepCount = tweetDAO.selectCount();
            }
        }
    }

    /**
     * First check without the lock on the volatile field; initDatabase rechecks dbHelper under
     * lock, so concurrent first calls open the database once.
     */
    public TweetDAO getTweetDAO() {
        if (this.tweetDAO == null) {
            initDatabase();
        }
        return this.tweetDAO;
    }

    private Cursor getCursor() {
        return getTweetDAO().selectCursor(0, 10000);
    }
    private volatile CursorTweetAdapter cursorAdapter = null;

    /**
     * Builds a new adapter on each call and keeps the latest one so changeCursor can swap its
     * cursor later.
     */
    public CursorTweetAdapter getCursorAdapter(Activity activity, ListView listView) {
        cursorAdapter = new CursorTweetAdapter(activity, listView, getCursor(), true, avatarLoader);
        return cursorAdapter;
    }

    /**
     * Queries on the calling thread, then posts the swap to stageHandler. The first tweet is read
     * before the swap so the list scrolls back to it, or to id 0 when the list is empty.
     */
    public void changeCursor() {
        synchronized (lock) {
            if ((cursorAdapter != null) && (stageHandler != null)) {
                final Cursor cursor = getCursor();
                stageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Tweet first = cursorAdapter.firstTweet();
                        cursorAdapter.changeCursor(cursor);
                        cursorAdapter.notifyDataSetChanged();
                        cursorAdapter.smoothScrollToTweet(first != null ? first.id : 0);
                    }
                });
            }
        }
    }

    /**
     * Returns true when at least one name was not yet in the set.
     */
    public boolean addRewardUsers(String... users) {
        return rewardUsers.addAll(Arrays.asList(users));
    }

    /**
     * Each pass sends at most one retweet and one favorite, each after
     * retweetDelayBarrier.await(). Passes repeat while a query returns more than one row, a client
     * exists and the paging stays connected; backupVariables runs afterward if any call succeeded.
     */
    private void upload() {
        int count = 0;

        TweetDAO tweetDAO = getTweetDAO();

        boolean found = true;

        twitter = homeTimelinePaging.getTwitter();
        while (found && (twitter != null) && homeTimelinePaging.isConnected()) {
            found = false;
            try {
                List<Tweet> tweets;

                // Queried with argument 2: the first row is sent, and a second row only signals
                // that another pass is needed.
                tweets = tweetDAO.selectRetweeted(2);
                if (tweets.size() > 0) {

                    found = tweets.size() > 1;

                    Tweet tweet = tweets.get(0);

                    try {
                        int delay = retweetDelayBarrier.await();
                        if (debug) {
                            System.out.println("gaussian delay = " + delay + "ms");
                        }
                        homeTimelinePaging.retweetStatus(tweet.id);
                        count++;

                        playPattern(retweetPattern, 64);

                    } catch (TwitterException ex) {
                        // Codes 144, 187 and 327 are logged and swallowed, so the row is still
                        // stamped. Any other code rethrows to the outer catch, which ends the loop
                        // with no stamp and no error pattern.
                        int errorCode = ex.getErrorCode();
                        switch (errorCode) {
                            case 144:
                                Log.e(TAG, "no longer exists. ex=" + ex);
                                break;
                            case 187:
                                Log.e(TAG, "duplicated. ex=" + ex);
                                break;
                            case 327:
                                Log.e(TAG, "already retweeted. ex=" + ex);
                                break;
                            default:
                                Log.e(TAG, "twitter.retweetStatus: " + ex);
                                throw ex;
                        }
                    }

                    // A failed stamp rolls back without logging and leaves the row as it was.
                    tweetDAO.begin();
                    try {
                        tweet.retweetedAt = new Date();
                        tweetDAO.updateRtFv(tweet);

                        tweetDAO.commit();
                    } catch (Exception ex1) {
                        tweetDAO.rollback();
                    }
                }

                // When this list is non-empty its size overwrites found from the retweet step, so
                // the favorite step alone decides whether another pass runs.
                tweets = tweetDAO.selectFavorited(2);
                if (tweets.size() > 0) {
                    found = tweets.size() > 1;

                    Tweet tweet = tweets.get(0);

                    try {
                        int delay = retweetDelayBarrier.await();
                        if (debug) {
                            Log.d(TAG, "gaussian delay = " + delay + "ms");
                        }

                        homeTimelinePaging.createFavorite(tweet.id);

                        count++;
                        playPattern(favoritePattern, 128);
                    } catch (TwitterException ex) {
                        // Code 139 (already favorited) is swallowed and the row is still stamped
                        // as favorited. Any other code plays the error pattern and rethrows,
                        // skipping the stamp.
                        if (ex.getErrorCode() != 139) {
                            Log.e(TAG, "twitter.retweetStatus: " + ex);
                            playPattern(errorPattern, 256);
                            throw ex;
                        }
                    }

                    tweetDAO.begin();
                    try {
                        tweet.favoritedAt = new Date();
                        tweetDAO.updateRtFv(tweet);
                        tweetDAO.commit();
                    } catch (Exception ex2) {
                        tweetDAO.rollback();
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "update", ex);
                // The failed row stays first in the queue: another pass would only fail again.
                found = false;
            }

            // Observers repaint after every pass, including one that failed.
            paint();
        }

        // count rises only after a retweet or favorite call returns without exception.
        if (count > 0) {
            homeTimelinePaging.backupVariables();
        }
    }

    private void startService() {
        synchronized (serviceLock) {
            DownloadService.connect(context);
        }
    }

    private void stopService() {
        synchronized (serviceLock) {
            DownloadService.disconnect();
        }
    }

    private void notifyTweets() {
        synchronized (serviceLock) {
            DownloadService.notifyNewTweets(context);
        }
    }

    /**
     * Called in loop order: onConnect at loop start, onStart and onStop around each round,
     * onUnconnect at loop end.
     */
    public interface StageListener {

        public void onConnect();

        public void onStart();

        public void onStop();

        public void onUnconnect();
    }

    /**
     * Not synchronized; the handler also picks the thread changeCursor posts its swap to.
     */
    public void setStageListener(StageListener stageListener, Handler handler) {
        this.stageListener = stageListener;
        this.stageHandler = handler;
    }

    /**
     * The service starts before the listener is told. The try catches only synchronous failures,
     * because a posted callback runs later on the handler thread.
     */
    private void onConnectStage() {
        try {
            synchronized (lock) {
                startService();

                if (stageListener != null) {
                    if (stageHandler != null) {
                        stageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stageListener.onConnect();
                            }
                        });
                    } else {
                        stageListener.onConnect();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onConnectStage", ex);
        }
    }

    private void onStartStage() {
        try {
            synchronized (lock) {
                if (stageListener != null) {
                    if (stageHandler != null) {
                        stageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stageListener.onStart();
                            }
                        });
                    } else {
                        stageListener.onStart();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onStartStage", ex);
        }
    }

    private void onStopStage() {
        try {
            synchronized (lock) {
                if (stageListener != null) {
                    if (stageHandler != null) {
                        stageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stageListener.onStop();
                            }
                        });
                    } else {
                        stageListener.onStop();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onStopStage", ex);
        }
    }

    /**
     * stopService is in finally, so the service stops even when the listener throws synchronously.
     */
    private void onUnconnectStage() {
        synchronized (lock) {
            try {
                if (stageListener != null) {
                    if (stageHandler != null) {
                        stageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stageListener.onUnconnect();
                            }
                        });
                    } else {
                        stageListener.onUnconnect();
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "onUnconnectStage", ex);
            } finally {
                stopService();
            }
        }
    }

    /**
     * Returns null when avatar connectivity is off, the paging is disconnected and helper
     * connect(true) fails, no client is available, or the lookup throws TwitterException.
     */
    private String getAvatarUrl(String userScreenName) {
        String url = null;
        try {
            userScreenName = userScreenName.toLowerCase();

            if (connectivityAvatars.isEnabled()
                    && (homeTimelinePaging.isConnected() || twitterHelper.connect(true))) {

                if (twitter == null) {
                    twitter = twitterHelper.getTwitterInstance();
                }

                if (twitter != null) {
                    User user = twitter.showUser(userScreenName);

                    url = avatarMini ? user.getMiniProfileImageURL() : user.getProfileImageURL();
                }
            }
        } catch (TwitterException ex) {
            Log.e(TAG, "can't get avatar url", ex);
        }

        return url;
    }

    public void setAvatarMini(boolean avatarMini) {
        this.avatarMini = avatarMini;
    }

    /**
     * Each mode goes to its own target: tweets to the paging, avatars to connectivityAvatars,
     * images to imageLoader.
     */
    public void setConnectivityMode(Connectivity.Mode modeTweets, Connectivity.Mode modeAvatars, Connectivity.Mode modeImages) {
        this.homeTimelinePaging.setMode(modeTweets);
        this.connectivityAvatars.setMode(modeAvatars);
        this.imageLoader.setConnectivityMode(modeImages);
    }

    public void addSummaryObserver(GenericObserver<TimelinePaging, TimelinePaging.SummaryStatistics> genericObserver) {
        homeTimelinePaging.addSummaryObserver(genericObserver);
    }

    public void deleteSummaryObserver(GenericObserver<TimelinePaging, TimelinePaging.SummaryStatistics> genericObserver) {
        homeTimelinePaging.deleteSummaryObserver(genericObserver);
    }

    public void setActivity(Activity activity) {
        twitterHelper.setActivity(activity);
    }

    public long getLastSync() {
        return homeTimelinePaging.getLastSync();
    }

    public void reset() {
        this.homeTimelinePaging.resetVariables();
    }
}
