/*
 * Binds the rows of a tweet cursor to list items and answers position queries over the same
 * cursor. Every row read passes through getTweet, which returns any in-memory copy stored by
 * putTweet for the same id, so local changes to the retweet and favorite marks show before the
 * rows are read again; changeCursor drops those copies. setStatus fills one item: a background
 * color from the two marks, off/ask/on icons for each mark, the avatar, and up to four photos
 * through the shared AvatarLoader, where a tapped photo opens ImageActivity. next, firstTweet,
 * smoothScrollToTweet, firstHole and lastHole move the adapter's own cursor, and may leave it on
 * another row.
 */
package com.welmeria.retweet.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmeria.retweet.R;
import com.welmeria.retweet.cache.AvatarLoader;
import com.ralderel.cafecore.text.HumanDateFormat;
import com.ralderel.cafecore.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CursorTweetAdapter extends CursorAdapter
{
    private static final String TAG = CursorTweetAdapter.class.getSimpleName();
    /**
     * Splits Tweet.photos, which holds photo URLs joined by newlines.
     */
    private static final Pattern splitSep = Pattern.compile("\n");

    /**
     * Keyed by tweet id. Emptied by changeCursor, when the rows are read again.
     */
    private final HashMap<Long, Tweet> map = new HashMap<Long, Tweet>();
    private final Activity activity;
    private final ListView listView;
    private final AvatarLoader avatarLoader;

    /**
     * Set by every getTweet call, including the scans in next and the hole searches, so after a
     * scan it holds the last row scanned.
     */
    private volatile Tweet currentTweet = null;

    public CursorTweetAdapter(Activity activity, ListView listView, Cursor cursor, boolean autoRequery, AvatarLoader avatarLoader)
    {
        super(activity, cursor, autoRequery);
        this.activity = activity;
        this.listView = listView;
        this.avatarLoader = avatarLoader;

        // new Handler() binds to the looper of the thread that builds the adapter, and the loader
        // is given that handler.
        avatarLoader.setHandler(new Handler());
    }

    /**
     * Returns the copy stored for tweet.id if putTweet left one, else the tweet passed in; e.g.
     * after putTweet of id 7 with favorited set, every row with id 7 renders as favorited until
     * changeCursor.
     */
    public Tweet getTweet(Tweet tweet)
    {
        Tweet value = map.get(tweet.id);
        if(value==null) value = tweet;
        currentTweet = value;
        return value;
    }

    /**
     * Replaces any copy with the same id; the stored object is what later getTweet calls return,
     * so field changes made on it after the put show as well.
     */
    public void putTweet(Tweet tweet)
    {
        map.put(tweet.id, tweet);
    }

    /**
     * The new rows are read after the marks and stamps were stored, so the tweets kept in memory
     * give way to them: else a stamped tweet would keep showing its ask icon.
     */
    @Override
    public void changeCursor(Cursor cursor)
    {
        map.clear();
        super.changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
    {
        // Inflated without a parent, then filled at once from the current row.
        View v = activity.getLayoutInflater().inflate(R.layout.tweet, null);
        Tweet tweet = getTweet(TweetDAO.select(cursor));
        setStatus(v, context, tweet);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        Tweet tweet = getTweet(TweetDAO.select(cursor));
        setStatus(view, context, tweet);
    }

    /**
     * Runs for new and reused views alike, so it sets every widget on each call, including the
     * hidden photo slots; otherwise values from an earlier row would remain.
     */
    void setStatus(View view, Context context, final Tweet tweet)
    {
        HumanDateFormat hdf = HumanDateFormat.getShortInstance(new Date());

        // Both marks give the rtfv color, a single mark gives its own color, and no mark gives the
        // normal one.
        int color;
        if(tweet.retweeted)
        {
            if(tweet.favorited)
            {
                color = R.color.tweet_bg_rtfv;
            }
            else
            {
                color = R.color.tweet_bg_retw;
            }
        }
        else if(tweet.favorited)
        {
            color = R.color.tweet_bg_favo;
        }
        else
        {
            color = R.color.tweet_bg_norm;
        }

        view.setBackgroundResource(color);

        ImageView      avatar            = (ImageView  )view.findViewById(R.id.avatar           );
        TextView       userName          = (TextView   )view.findViewById(R.id.userName         );
        TextView       userScreenName    = (TextView   )view.findViewById(R.id.userScreenName   );
        TextView       msg               = (TextView   )view.findViewById(R.id.msg              );

        // fotos hasta 4
        ImageView[]    photo             = new ImageView[4];
        photo[0]                         = (ImageView  )view.findViewById(R.id.photo0           );
        photo[1]                         = (ImageView  )view.findViewById(R.id.photo1           );
        photo[2]                         = (ImageView  )view.findViewById(R.id.photo2           );
        photo[3]                         = (ImageView  )view.findViewById(R.id.photo3           );

        TextView       timestamp         = (TextView   )view.findViewById(R.id.timestamp        );
        ImageView      favoritedOff      = (ImageView  )view.findViewById(R.id.favoritedOff     );
        ImageView      favoritedAsk      = (ImageView  )view.findViewById(R.id.favoritedAsk     );
        ImageView      favoritedOn       = (ImageView  )view.findViewById(R.id.favoritedOn      );
        TextView       favoritedCount    = (TextView   )view.findViewById(R.id.favoritedCount   );
        ImageView      retweetedOff      = (ImageView  )view.findViewById(R.id.retweetedOff     );
        ImageView      retweetedAsk      = (ImageView  )view.findViewById(R.id.retweetedAsk     );
        ImageView      retweetedOn       = (ImageView  )view.findViewById(R.id.retweetedOn      );
        TextView       retweetedCount    = (TextView   )view.findViewById(R.id.retweetedCount   );

        userName.setText(tweet.userName);
        userScreenName.setText("@"+tweet.userScreenName);
        msg.setText(tweet.msg);
        timestamp.setText(hdf.format(tweet.createdAt));

        // Each mark shows exactly one of three icons: off when unset, ask when set but with no
        // date stamp, on when set and stamped.
        favoritedOff.setVisibility(tweet.favorited?View.GONE:View.VISIBLE);
        favoritedAsk.setVisibility(tweet.favorited && tweet.favoritedAt==null?View.VISIBLE:View.GONE);
        favoritedOn.setVisibility(tweet.favorited && tweet.favoritedAt!=null?View.VISIBLE:View.GONE);
        favoritedCount.setText(Integer.toString(tweet.favoriteCount));

        retweetedOff.setVisibility(tweet.retweeted?View.GONE:View.VISIBLE);
        retweetedAsk.setVisibility(tweet.retweeted && tweet.retweetedAt==null?View.VISIBLE:View.GONE);
        retweetedOn.setVisibility(tweet.retweeted && tweet.retweetedAt!=null?View.VISIBLE:View.GONE);
        retweetedCount.setText(Integer.toString(tweet.retweetCount));

        try
        {
            // Requests the size of the drawable the view holds now; a drawable with no intrinsic
            // size (reporting -1, for example) falls back to at least 256 by 256. Any exception in
            // this block, a missing drawable included, is logged and leaves the placeholder with
            // no load started.
            Drawable drawable = avatar.getDrawable();
            int width  = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            if(width<=0 || height<=0)
            {
                width  = Math.max(drawable.getMinimumWidth(),256);
                height = Math.max(drawable.getMinimumHeight(), 256);
            }

            // The placeholder goes in first, so a reused view drops the previous row's avatar
            // before the load for this user starts.
            avatar.setImageResource(R.drawable.ic_avatar);
            avatarLoader.loadAvatar(avatar, tweet.userScreenName, width, height);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "can't get avatar image", ex);
            avatar.setImageResource(R.drawable.ic_avatar);
        }

        // All slots start hidden with no click listener; only URLs that parse and start loading
        // switch their slot on.
        boolean[] visible = new boolean[photo.length];
        View.OnClickListener[] listener = new View.OnClickListener[visible.length];

        if(!Strings.isEmptyOrNull(tweet.photos))
        {
            // Only the first four URLs are used: five lines fill slots 0 to 3 and ignore the
            // fifth, while a single line leaves slots 1 to 3 hidden.
            String[] photoUrls = splitSep.split(tweet.photos);

            for(int i=0; i<visible.length && i<photoUrls.length; i++)
            {
                try
                {
                    final URL url = new URL(photoUrls[i]);

                    avatarLoader.loadUrl(photo[i], url, WIDTH, HEIGHT, false);

                    visible[i] = true;
                    // The listener gives the shared loader to ImageActivity through its static
                    // field before starting it, since the Intent carries only the URL text.
                    listener[i] = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(activity, ImageActivity.class);
                            intent.putExtra(Intent.EXTRA_TEXT, url.toString());
                            ImageActivity.avatarLoader = avatarLoader;

                            activity.startActivity(intent);
                        }
                    };
                }
                catch(MalformedURLException ex)
                {
                    // The failing slot is hidden here, and the final loop hides it again because
                    // visible[i] stays false.
                    photo[i].setVisibility(View.GONE);
                    Log.e(TAG, "can't get photo image", ex);
                }
                catch(Exception ex)
                {
                    photo[i].setVisibility(View.GONE);
                    Log.e(TAG, "can't get photo image", ex);
                }
            }
        }

        // Applies the result to all four slots and clears the listener of unused ones, so a
        // recycled view does not open an earlier row's photo.
        for(int i=0; i<visible.length; i++)
        {
            photo[i].setVisibility(visible[i]?View.VISIBLE:View.GONE);
            photo[i].setOnClickListener(listener[i]);
        }
    }

    /**
     * Size requested from the loader for each photo thumbnail.
     */
    private static final int WIDTH=512, HEIGHT=512;

    /**
     * Finds the nearest row whose marks match two filters and returns its position. wayToLook
     * below zero searches only backward, above zero only forward, and zero backward first, then
     * forward. On a match the cursor is left on that row. Example: at position 5 with (-1, 0, 1),
     * rows 5, 6, ... are scanned and the first row that is not retweeted is returned.
     */
    public int next(int retweetedToLook,int favoritedToLook,int wayToLook)
    {
        Cursor cursor = getCursor();
        int position = cursor.getPosition();

        // The backward pass starts at the current row itself, so a matching current row returns
        // its own position. It is skipped on the first row or before it.
        if(wayToLook<=0 && !cursor.isFirst() && !cursor.isBeforeFirst()) // puede que haya más a la izquierda
        {
            for(int i=position; i>=0; i--)
            {
                cursor.moveToPosition(i);
                Tweet tweet = getTweet(TweetDAO.select(cursor));

                // A filter above zero requires the mark to be set, below zero requires it to be
                // unset, and zero accepts either.
                boolean retweetMatched = retweetedToLook==0
                        || (retweetedToLook>0 && tweet.retweeted)
                        || (retweetedToLook<0 && !tweet.retweeted);

                boolean favoritedMatched = favoritedToLook==0
                        || (favoritedToLook>0 && tweet.favorited)
                        || (favoritedToLook<0 && !tweet.favorited);

                if(retweetMatched && favoritedMatched)
                {
                    return i;
                }
            }
        }

        // The forward pass starts at 0 when the cursor is before the first row. It is skipped on
        // the last row or past it, and with wayToLook 0 it runs only when the backward pass found
        // nothing.
        if(wayToLook>=0 && !cursor.isLast() && !cursor.isAfterLast()) // puede que haya más a la derecha
        {
            for(int i=Math.max(position, 0); i<cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);
                Tweet tweet = getTweet(TweetDAO.select(cursor));

                boolean retweetMatched = retweetedToLook==0
                        || (retweetedToLook>0 && tweet.retweeted)
                        || (retweetedToLook<0 && !tweet.retweeted);

                boolean favoritedMatched = favoritedToLook==0
                        || (favoritedToLook>0 && tweet.favorited)
                        || (favoritedToLook<0 && !tweet.favorited);

                if(retweetMatched && favoritedMatched)
                {
                    return i;
                }
            }
        }

        // With no match the cursor goes back to where it was and that position is returned, which
        // looks the same as a match on the current row.
        cursor.moveToPosition(position);

        return position;
    }

    /**
     * Returns null on an empty cursor; otherwise returns the first row through getTweet and leaves
     * the cursor on row 0.
     */
    public Tweet firstTweet()
    {
        Tweet tweet = null;
        Cursor cursor = getCursor();
        if(cursor.moveToFirst())
        {
            tweet = getTweet(TweetDAO.select(cursor));
        }
        return tweet;
    }

    /**
     * Does nothing without a ListView. Id 0 scrolls to the top; any other id scrolls to the first
     * row with that id, found by a linear scan, and an id that is not found causes no scroll.
     */
    public void smoothScrollToTweet(long id)
    {
        if(listView!=null)
        {
            if(id==0)
            {
                listView.smoothScrollToPosition(0);
            }
            else
            {
                Cursor cursor = getCursor();

                if(cursor.moveToFirst())
                {
                    while(true)
                    {
                        Tweet tweet = getTweet(TweetDAO.select(cursor));
                        if(id==tweet.id)
                        {
                            listView.smoothScrollToPosition(cursor.getPosition());
                            break;
                        }
                        if(!cursor.moveToNext()) break;
                    }
                }
            }
        }
    }

    /**
     * A hole is a row with neither mark. Returns the first hole from the top, or 0 when there is
     * none or the cursor is empty, which reads the same as a hole at row 0.
     */
    public int firstHole()
    {
        int position = 0;
        Cursor cursor = getCursor();
        while(cursor.moveToPosition(position))
        {
            Tweet tweet = getTweet(TweetDAO.select(cursor));
            if(!tweet.retweeted && !tweet.favorited)
            {
                return position;
            }
            position++;
        }
        return 0;
    }

    /**
     * Walks up from the last row until moveToPosition fails below row 0; a result of 0 again means
     * either no hole or a hole at row 0.
     */
    public int lastHole()
    {
        int position = 0;
        Cursor cursor = getCursor();
        if(cursor.moveToLast())
        {
            position = cursor.getPosition();
            while(cursor.moveToPosition(position))
            {
                Tweet tweet = getTweet(TweetDAO.select(cursor));
                if (!tweet.retweeted && !tweet.favorited)
                {
                    return position;
                }
                position--;
            }
        }
        return 0;
    }
}
