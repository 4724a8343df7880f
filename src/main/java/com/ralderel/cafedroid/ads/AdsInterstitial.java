package com.ralderel.cafedroid.ads;

import android.os.Handler;
import android.util.Log;

import com.ralderel.cafecore.text.HumanMillisFormat;
import com.ralderel.cafecore.util.Uptime;

/**
 * Base for an interstitial that is loaded on a Handler and shown only if it arrives before the
 * deadline set by show(timeout). Subclasses supply load() and show() for the ad type E.
 */
public abstract class AdsInterstitial<E>
        extends Ads
{
    /* ****** TAG **************************************************************/
    private static final String TAG = AdsInterstitial.class.getSimpleName();
    
    /**
     * Lifecycle of one instance. load() and show() set it, and so do the subclass's ad callbacks.
     * mayLoad() and show() decide what to do from it.
     */
    public enum Status
    {
        Init,
        Queued,
        Preparing,
        Crashed,
        Rejected,
        Receiving,
        Received,
        Failed,
        Presenting,
        Presented,
        Dismissed,
        Leaved
    }
    
    // weighted count of interstitial load calls
    protected static volatile long interstitialCallCount = 0L; 

    // call count when the last interstitial was shown (to avoid to send a lot of Interstitials)
    protected static volatile long interstitialLastShown = 0L; 

    // previous nanoTime when last Interstitial has been shown
    protected static volatile long interstitialLastNanos = 0L; 

    /**
     * Deadline in System.nanoTime() units set by show(timeout). mayLoad() resets it to 0 on every
     * accepted check, so an ad arriving later is not shown against an old deadline.
     */
    protected static volatile long showBefore = 0L; 

    private static final HumanMillisFormat hmf =
            new HumanMillisFormat(1,
            2, true, 0);
    
    private final Object lock = new Object();
    
    protected final E interstitial;
    protected final Handler handler;
    
    protected volatile Status status = Status.Init;
    
    protected AdsInterstitial(E interstitial, Handler handler)
    {
        this.interstitial = interstitial;
        this.handler = handler;
    }
    
    protected abstract void load();
    protected abstract void show();
    
    /*
     * idea how to show interstitial.
     * 
     * call load(starts, period, milis)  when you want to prepare the interstitial
     * call show(timeout)  when you want to show the interstitial
     * 
     * interstitials will be shown using this criteria:
     * 
     *   * only shown when show() method is being called
     *   * only shown when it has previously loaded
     *   * never shown if it took more than timeout to show interstitial
     * 
     * no interstitial is loaded while System.nanoTime() <= avoidInterstitialnanoTime
     * 
     */    
    
    protected final boolean mayLoad( 
            int weight, 
            int startCount, int periodCount, 
            int periodMillis )
    {
        boolean result;

        // A load is queued or in flight, an ad is waiting, or it failed or is on screen. Any other
        // status, including Init and Dismissed, goes on to the checks below.
        if ( interstitial==null || status==Status.Queued || status==Status.Receiving || 
                status==Status.Received || status==Status.Failed || status==Status.Presenting )
        {
            result = false;
        }
        else
        {
            showBefore = 0;
            // A weight below 1 counts as 1, so every call advances the counter.
            weight = Math.max(weight, 1);

            // update counter
            
            interstitialCallCount = interstitialCallCount>0 ? 
                interstitialCallCount+weight : 
                sp.getLong("ads.interstitial.call.count", 0L) + weight;
            
            commit(sp.edit().putLong("ads.interstitial.call.count", interstitialCallCount));
            
            // With startCount 100 and weight 1, calls 1 to 99 are rejected.
            if ( interstitialCallCount < startCount )
            {
                status = Status.Rejected;
                if (debug)
                    loadLog(1, weight, startCount, periodCount, periodMillis, 0);
                result = false;
            }
            else
            {
                // The default of -periodCount lets the first period check pass. With count 100 and
                // period 50, 100 - (-50) = 150 >= 50.
                interstitialLastShown = interstitialLastShown>0 ?
                        interstitialLastShown : 
                        sp.getLong("ads.interstitial.last.shown", -periodCount);

                // If the last show was at count 150 and period is 50, loads are accepted again
                // from count 200.
                if ( (interstitialCallCount - interstitialLastShown) < periodCount )
                {
                    status = Status.Rejected;
                    if (debug)
                        loadLog(2, weight, startCount, periodCount, periodMillis, 0);
                    result = false;
                }
                else
                {
                    // A stored time is carried into this boot's nanoTime scale by the base of the
                    // clock that wrote it.
                    interstitialLastNanos = interstitialLastNanos>0 ?
                            interstitialLastNanos : 
                            new Uptime(sp.getLong("ads.interstitial.last.base", 0L))
                                    .adjust(sp.getLong("ads.interstitial.last.nanos", 0L));


                    // nanoTime has an arbitrary origin per process, so a stored value can be
                    // larger than now. A non-positive difference is not treated as too recent.
                    long diffNanos = (System.nanoTime() - interstitialLastNanos);

                    // The long literal keeps the product from overflowing int. For example, 120000
                    // ms becomes 120,000,000,000 ns, which is 2 minutes.
                    if ( (diffNanos < periodMillis*1000000L) && (diffNanos>0L) )                
                    {
                        status = Status.Rejected;
                        if (debug)
                            loadLog(3, weight, startCount, periodCount, periodMillis, diffNanos);
                        result = false;
                    }
                    else if ( System.nanoTime() <= Ads.avoidInterstitialnanoTime )
                    {
                        status = Status.Rejected;
                        if (debug)
                            loadLog(4, weight, startCount, periodCount, periodMillis, diffNanos);
                        result = false;
                    }
                    else
                    {
                        if (debug)
                            loadLog(5, weight, startCount, periodCount, periodMillis, diffNanos);
                        result = true;
                    }
                }                                   
            }
        }
        
        return result;
    }    
    
    /* 
     * start = 100 -> show after X interstitial will be called only once
     * period =  50 -> next shows will be after 50 interstitials will be called
     * milis = 120000 -> next shows will be after 2 minutes
     * weight > 1 counts this call as several interstitial calls
     * 
     */
    
    public final AdsInterstitial<E> load(int weight, int startCount, int periodCount, int periodMillis)
    {
        // Serialises load() and show() on this instance.
        synchronized(lock)
        {
            try
            {
                if ( mayLoad(weight, startCount, periodCount, periodMillis) )
                {
                    // The actual load runs on the handler's thread. Queued marks the pending post
                    // until the runnable switches to Preparing, so it is set before the post.
                    status = Status.Queued;
                    handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                status = Status.Preparing;

                                try
                                {
                                    load();
                                    // Stays Receiving until the subclass listener reports Received
                                    // or Failed.
                                    status = Status.Receiving;
                                }
                                catch(Exception ex)
                                {
                                    status = Status.Crashed;
                                    Log.e(TAG,"Chrashed preparing", ex);
                                }
                            }
                        });
                }
            }
            catch(Exception ex)
            {
                // Only logged. this is still returned so a chained show() runs.
                Log.e(TAG,"error loading", ex);
            }
            return this;
        }
    }    
    
    public final AdsInterstitial<E> show(int timeout)
    {
        synchronized(lock)
        {
            // No-op with no ad, after a rejection or failure, or once an ad is showing or has been
            // shown.
            if ( interstitial==null || status==Status.Rejected ||
                    status==Status.Failed || status==Status.Presenting ||
                    status==Status.Presented || status==Status.Dismissed ||
                    status==Status.Leaved )
            {
            }
            else if ( status==Status.Init )
            {
                Log.w(TAG,"call load() before show()");
            }
            else
            {
                long current = System.nanoTime();

                if (debug)
                    Log.d(TAG,"show current="+current);

                // For example, timeout 3000 ms gives current + 3,000,000,000 ns.
                showBefore = current + 1000000L * timeout;

                if (debug)
                    Log.d(TAG,"show limit=  "+showBefore );

                // Still loading, so the deadline is left for the listener to show the ad on
                // arrival.
                if ( status != Status.Received )
                {
                    //do nothing, aka: is too early.
                }
                else
                {
                    show();
                    status = Status.Presenting;
                }
            }
            
            return this;
        }
    }
    
    /**
     * Load, then arm the show deadline straight away.
     */
    public AdsInterstitial<E> start(int weight, int startCount, int periodCount, int periodMillis,  int timeout)
    {
        return load(weight, startCount, periodCount, periodMillis).show(timeout);
    }

    /**
     * id tells which mayLoad branch decided: 1 start count, 2 period count, 3 period time, 4
     * global avoid window, 5 accepted.
     */
    private void loadLog(int id, int weight, int startCount, int periodCount, int periodMillis, long diffNanos)
    {
        if ( debug )
        {
            Log.d(TAG, "addInterstitial.["+id+"]"
                    + " count=" + interstitialCallCount 
                    + " shown=" + interstitialLastShown
                    + " millis="+ hmf.toString(interstitialLastNanos/1000000L)
                    + " time="  + hmf.toString(diffNanos/1_000_000)
                    + " | start="  + startCount 
                    + " period=" + periodCount 
                    + " millis=" + hmf.toString(periodMillis)
                    + " weight=" + weight);
        }
    }
}
