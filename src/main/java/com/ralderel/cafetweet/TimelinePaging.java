/*
 * Pulls one Twitter timeline in rounds on a background thread and hands each status that is new
 * enough to a StatusListener. start() runs loop() once; each round connects through TwitterHelper,
 * then asks for pages newest first. idMin is the lower bound, idCur is a cursor moving down, and
 * idMax is the newest id used. Progress and counters are saved through the subclass's
 * backupVariables hook and published to summary observers. A subclass feeds saved values back in
 * through restoreVariables before a run. A round stops early when stop() is called, connectivity
 * drops, the rate-limit deadline nextLoop is still ahead, or a page yields nothing usable.
 */
package com.ralderel.cafetweet;

import com.ralderel.cafecore.net.AddressConnectivity;
import com.ralderel.cafecore.net.Connectivity;
import com.ralderel.cafecore.os.Debug;
import com.ralderel.cafecore.util.GenericObservable;
import com.ralderel.cafecore.util.GenericObserver;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusListener;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Keep fetching the Timeline page by page until 'maxRoundTweets' is reached
 * 
 */
public abstract class TimelinePaging
{
    private static final String TAG = TimelinePaging.class.getSimpleName();
    private static final boolean debug = Debug.isDebuggable();
    private static final Logger logger = Logger.getLogger(TimelinePaging.class.getName());

    /**
     * Replaced at the start of every connected round with the helper's shared instance;
     * retweetStatus and createFavorite use whatever was set last.
     */
    private volatile Twitter twitter;
    private final TwitterHelper twitterHelper;
    private final StatusListener listener;

    /**
     * Held for the whole of loop(); notifyAll at the end of a round wakes any thread waiting on
     * it.
     */
    private final Object statusLock = new Object();

    /**
     * Passed as sinceId, so pages only hold statuses newer than this id; values of 0 or below drop
     * the bound.
     */
    private volatile long idMin = 0; // the max tweetid on the database
    private volatile long idMax = 0; // the max tweetid loaded on this run
    /**
     * Passed as maxId minus one, so the next page starts just below the last status used; -1 means
     * start from the newest.
     */
    private volatile long idCur = 0; // the last tweetid (current page) loaded

    /**
     * System.nanoTime() deadline before which no page is requested; raised by rate-limit handling.
     */
    private volatile long nextLoop = 0;
    /**
     * System.nanoTime() value of the last save, not a wall-clock time.
     */
    private volatile long lastSync = 0;

    private volatile int tweetDownCount = 0;
    private volatile int tweetUsedCount = 0;
    private volatile int retweetedCount = 0;
    private volatile int favoritedCount = 0;

    /**
     * Per-request page size; the actual count is also capped by what the round has left.
     */
    private volatile int pageSize = 200; // max=maxRoundTweets
    /**
     * Upper bound on statuses counted per round, used or not.
     */
    private volatile int maxRoundTweets = 1024;
    /**
     * Statuses created more than this many days ago are skipped and end the backlog.
     */
    private volatile int maxDaysOld = 356;

    private final Timeline timeline;

    private volatile WorkStatus workStatus = WorkStatus.Ready;
    private volatile boolean connected = false;
    //---- observers -----------------------------------------------------------------------------
    /**
     * summary of downloaded, used, retweeted and favorited tweets
     */
    public static class SummaryStatistics
    {
        public final long nextLoop;
        public final long lastSync;
        public final int tweetDownCount;
        public final int tweetUsedCount;
        public final int retweetedCount;
        public final int favoritedCount;

        public SummaryStatistics(long nextLoop, long lastSync,
                int tweetDownCount, int tweetUsedCount,
                int retweetedCount, int favoritedCount)
        {
            this.nextLoop = nextLoop;
            this.lastSync = lastSync;
            this.tweetDownCount = tweetDownCount;
            this.tweetUsedCount = tweetUsedCount;
            this.retweetedCount = retweetedCount;
            this.favoritedCount = favoritedCount;
        }
    }
    /**
     * Publishes SummaryStatistics snapshots to registered observers, with this paging object as
     * the source.
     */
    private final GenericObservable<TimelinePaging, SummaryStatistics> summaryObservable =
            new GenericObservable<TimelinePaging, SummaryStatistics>(this);
    //----- remaining rate limiting ---------------------------------------------------------------
    private volatile int remaining = 15;
    /**
     * Last reported rate-limit window; only applyRateLimits writes these two values.
     */
    private volatile int secondsUntilReset = 15 * 60;
    //----- task ----------------------------------------------------------------------------------
    private volatile Runnable loopTask = new Runnable()
    {
        @Override
        public void run()
        {
            loop();
        }
    };
    /**
     * Ensures only one loop() runs at a time; a concurrent call returns at once without touching
     * any state.
     */
    private final AtomicBoolean loopLock = new AtomicBoolean(false);

    private volatile int round = 0;
    //----- connectivity --------------------------------------------------------------------------
    private final Connectivity connectivity;

    //---------------------------------------------------------------------------------------------
    protected TimelinePaging(Timeline timeline, TwitterHelper twitterhelper, StatusListener listener,
            Connectivity connectivity)
    {
        this.timeline = timeline;
        this.twitterHelper = twitterhelper;
        this.listener = listener;
        // Falls back to an AddressConnectivity probe when no Connectivity is given.
        this.connectivity = connectivity == null ? new AddressConnectivity("www.google.com", 30000)
                : connectivity;
    }

    /**
     * Loads saved cursor, deadline and counters before a run, then pushes them to observers so
     * views show the restored totals.
     */
    protected void restoreVariables(long idMin, long idCur, long idMax, long nextLoop, long lastSync,
            int tweetDownCount, int tweetUsedCount, int retweetedCount, int favoritedCount)
    {
        this.idMin = idMin;
        this.idCur = idCur;
        this.idMax = idMax;

        this.nextLoop = nextLoop;
        this.lastSync = lastSync;

        this.tweetDownCount = tweetDownCount;
        this.tweetUsedCount = tweetUsedCount;
        this.retweetedCount = retweetedCount;
        this.favoritedCount = favoritedCount;

        // notify summary
        summaryObservable.notifyObservers(
                new SummaryStatistics(nextLoop, lastSync,
                tweetDownCount, tweetUsedCount,
                retweetedCount, favoritedCount));
    }

    public boolean isStarted()
    {
        return workStatus == WorkStatus.Started;
    }

    /**
     * The status is set before the thread starts, so the page loop's Started check already holds
     * when loop() reaches it.
     */
    public void start()
    {
        workStatus = WorkStatus.Started;
        new Thread(loopTask, TAG).start();
    }

    /**
     * Only requests a stop; the running loop checks for Started before every page and every
     * status, and its finally block sets Ready.
     */
    public void stop()
    {
        if (workStatus != WorkStatus.Ready)
        {
            workStatus = WorkStatus.Stoping;
        }
    }

    private void logLoopBrief(boolean hr, int round, int pg, int tw)
    {
        if (hr)
        {
            logger.log(Level.CONFIG, "----- round={0} -----", round);
        }
        logger.log(Level.CONFIG,
                "----- round={0} pg={1} tw={2} dw={3}, ok={4}, rt={5}, fv={6}",
                new Object[]
                {
                    round, pg, tw, tweetDownCount, tweetUsedCount, retweetedCount, favoritedCount
                });
    }

    /**
     * Runs one round. Connects, pages down from idCur to idMin, passes each status that is recent
     * enough to the listener and saves progress after every page that used something. A
     * TwitterException ends the round; a rate-limit error also pushes nextLoop back. On every exit
     * the finally block releases loopLock and resets the status.
     */
    private void loop()
    {
        boolean keepTrying = false;
        boolean tooOld = false;

        if (loopLock.compareAndSet(false, true))
        {
            synchronized (statusLock)
            {
                if (debug)
                {
                    logLoopBrief(true, round, 0, 0);
                }

                onStartLoop();

                try
                {
                    Date limitDate = getLimitDate();
                    // The Twitter connect step is skipped when the connectivity check already
                    // fails; the result is kept in connected.
                    boolean twitterConnected =
                            isConnected()
                                    && twitterHelper.connect(true);
                    connected = twitterConnected;

                    if (twitterConnected)
                    {
                        twitter = twitterHelper.getTwitterInstance();

                        // we are ready, now the loop starts:
                        try
                        {
                            onStartRound();

                            // loop every pageSize until maxRoundTweets
                            for (int pg = 0, tw = 0;
                                    workStatus == WorkStatus.Started
                                    && isConnected()
                                    && tw < maxRoundTweets
                                    && (nextLoop < System.nanoTime()) && !keepTrying;
                                    pg++)
                            {
                                // Assumes the page is empty of usable statuses until one passes
                                // the age check; staying true ends the loop after this page.
                                keepTrying = true;
                                // Never asks for more than the round has left. With pageSize 200,
                                // maxRoundTweets 1024 and tw 1000, count is min(200, 24) = 24.
                                final int count =
                                        Math.min(pageSize, maxRoundTweets - tw);
                                final Paging pg4j = new Paging(1,
                                        count);

                                // since the last status stored
                                if (idMin > 0)
                                {
                                    pg4j.setSinceId(idMin);
                                }
                                // scroll until the last status we processed
                                if (idCur > 0)
                                {
                                    pg4j.setMaxId(idCur - 1);
                                }

                                final ResponseList<Status> statuses = getTimeline(pg4j);
                                // Called before the statuses are handled, so a spent quota blocks
                                // the next page even if this one is full.
                                applyRateLimits(statuses.getRateLimitStatus());

                                for (int i = 0; (workStatus == WorkStatus.Started) && isConnected()
                                        && i < statuses.size(); i++, tw++)
                                {
                                    tweetDownCount++;

                                    Status status = statuses.get(i);

                                    // A status created before limitDate marks tooOld but leaves
                                    // keepTrying set, so a page made only of old statuses ends the
                                    // round.
                                    if (limitDate != null && limitDate.after(status.getCreatedAt()))
                                    {
                                        // ponemos limite de días de vida
                                        tooOld = true;
                                        if (debug)
                                        {
                                            logger.log(Level.CONFIG, "----- old tweet={0}",
                                                    status.getText());
                                        }
                                    }
                                    else
                                    {
                                        keepTrying = false;

                                        // get min/max statusid for the next startup
                                        idCur = status.getId();
                                        idMax = Math.max(idMax, idCur);

                                        try
                                        {
                                            // Counted before the listener runs, so a status whose
                                            // handler throws still counts as used; the catch keeps
                                            // one failing status from ending the round.
                                            tweetUsedCount++;
                                            listener.onStatus(status);
                                        }
                                        catch (Exception ex)
                                        {
                                            logger.log(Level.SEVERE, null, ex);
                                        }
                                    }
                                }
                                // Saves after each page that used a status, so a crash resumes
                                // from the updated idCur.
                                if (!keepTrying)
                                {
                                    lastSync = System.nanoTime();
                                    backupVariables();
                                }
                                if (debug)
                                {
                                    logLoopBrief(false, round, pg, tw);
                                }
                            }

                            // sync db
                            if (keepTrying || tooOld)
                            {
                                // The backlog is finished, so the next round asks only for
                                // statuses above the newest used one and starts again from the
                                // top. For example, idMin 100 and idMax 900 give idMin 900 and
                                // idCur -1. When the round ended on maxRoundTweets or a stop
                                // instead, the cursor is kept and the next round keeps paging
                                // down.
                                idMin = idMax;
                                idCur = -1;
                                lastSync = System.nanoTime();
                                backupVariables();
                            }
                        }
                        finally
                        {
                            onStopRound();
                        }
                    }
                }
                catch (TwitterException ex)
                {
                    logger.log(Level.SEVERE, null, ex);

                    // update rate limits
                    if (ex.exceededRateLimitation())
                    {
                        // Keeps the later of the current deadline and now plus the reset time;
                        // seconds are multiplied as a long, so 900 seconds become 900000000000 ns
                        // without int overflow.
                        nextLoop =
                                Math.max(nextLoop, System.nanoTime()
                                + ex.getRateLimitStatus().getSecondsUntilReset() * 1000000000L);
                        backupVariables();
                    }
                }
                finally
                {
                    // Runs on every exit, including unchecked exceptions, so loopLock is always
                    // freed and the status always returns to Ready.
                    round++;
                    loopLock.set(false);
                    onStopLoop();

                    // flag done and signals
                    workStatus = WorkStatus.Ready;
                    this.statusLock.notifyAll();
                }
            }
        }
    }

    private Date getLimitDate()
    {
        // Current local date minus maxDaysOld days; with 356 the cutoff is 356 days before now.
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, -this.maxDaysOld);
        return cal.getTime();
    }

    /**
     * Maps each Timeline value to its twitter4j call with the same Paging; relies on twitter
     * having been set by loop().
     */
    protected ResponseList<Status> getTimeline(Paging pg4j) throws TwitterException
    {
        ResponseList<Status> statuses = null;

        switch (timeline)
        {
            case Home:
                statuses = twitter.getHomeTimeline(pg4j);
                break;
            case User:
                statuses = twitter.getUserTimeline(pg4j);
                break;
            case Mentions:
                statuses = twitter.getMentionsTimeline(pg4j);
                break;
            case Favorites:
                statuses = twitter.getFavorites(pg4j);
                break;
            case RetweetsOfMe:
                statuses = twitter.getRetweetsOfMe(pg4j);
                break;
        }

        return statuses;
    }

    private void applyRateLimits(RateLimitStatus limit)
    {
        // A response without rate-limit data leaves the stored values and deadline unchanged.
        if (limit != null)
        {
            remaining = limit.getRemaining();
            secondsUntilReset = limit.getSecondsUntilReset();

            if (remaining <= 0)
            {
                // Once the quota is spent, the next page waits until the reset, e.g. 120 seconds
                // give now plus 120000000000 ns.
                nextLoop =
                        System.nanoTime() + secondsUntilReset * 1000000000L;
            }
        }
    }

    public void retweetStatus(long id) throws TwitterException
    {
        // The counter rises only when the call returns; a thrown TwitterException leaves it
        // unchanged.
        twitter.retweetStatus(id);
        retweetedCount++;
    }

    public void createFavorite(long id) throws TwitterException
    {
        twitter.createFavorite(id);
        favoritedCount++;
    }
    // ---- resume variables ---------------------------------------------------------------------

    public void backupVariables()
    {
        // The subclass persists the values first, then observers get the same snapshot.
        backupVariables(idMin, idCur, idMax, nextLoop, lastSync,
                tweetDownCount, tweetUsedCount, retweetedCount, favoritedCount);
        notifyObservers();
    }

    protected abstract void backupVariables(long idMin, long idCur, long idMax, long nextLoop,
            long lastSync, int tweetDownCount,
            int tweetUsedCount, int retweetedCount, int favoritedCount);

    public void resetVariables()
    {
        // Setting the ids to -1 drops both the sinceId and maxId bounds, so the next round fetches
        // the newest pages without limits.
        idMin = -1;
        idCur = -1;
        idMax = -1;
        nextLoop = 0;
        lastSync = 0;
        tweetDownCount = 0;
        tweetUsedCount = 0;
        retweetedCount = 0;
        favoritedCount = 0;

        backupVariables();
    }

    //---------------------------------------------------------------------------------------------
    public void addSummaryObserver(GenericObserver<TimelinePaging, SummaryStatistics> summaryHandler)
    {
        summaryObservable.addObserver(summaryHandler);
        // Pushes current statistics at once, so the new observer sees totals without waiting for
        // the next save; every other observer is notified too.
        notifyObservers();
    }

    public void deleteSummaryObserver(GenericObserver<TimelinePaging, SummaryStatistics> summaryHandler)
    {
        summaryObservable.deleteObserver(summaryHandler);
    }

    public void notifyObservers()
    {
        // The observable is marked changed first, then handed a new snapshot of the current
        // counters.
        summaryObservable.setChanged();
        summaryObservable.notifyObservers(new SummaryStatistics(nextLoop, lastSync,
                tweetDownCount, tweetUsedCount, retweetedCount, favoritedCount));
    }

    //----- hooks for subclasses: onStartRound runs at the beginning of each round, onStopRound
    //----- runs at its end even when the round throws an exception.
    //---------------------------------------------------------------------------------------------
    protected void onStartLoop()
    {
    }

    protected void onStartRound()
    {
    }

    protected void onStopRound()
    {
    }

    protected void onStopLoop()
    {
    }
    //----- getters -------------------------------------------------------------------------------

    public long getLastSync()
    {
        return lastSync;
    }

    public Twitter getTwitter()
    {
        return twitter;
    }

    /**
     * Checked before each round, each page and each status, so losing connectivity stops a round
     * partway.
     */
    public final boolean isConnected()
    {
        return connectivity.isEnabled();
    }

    public final Connectivity setMode(Connectivity.Mode mode)
    {
        return connectivity.setMode(mode);
    }
    //---------------------------------------------------------------------------------------------

    static public enum WorkStatus
    {
        /**
         * Ready after a round ends, Started while running, and Stoping after stop() until the loop
         * exits.
         */
        Ready, Started, Stoping
    };

    static public enum Timeline
    {
        Home, User, Mentions, Favorites, RetweetsOfMe
    };
}
