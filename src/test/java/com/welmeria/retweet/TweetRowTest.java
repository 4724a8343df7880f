/*
 * Exercises the tweet rows after a full download round of the sample world. listAfterARound signs
 * in, fills the trusted and hashtag fields, presses play and waits until the round has kept 12
 * tweets. The tests then tap a row to queue a retweet, long-press one to queue a favourite, open a
 * photo in ImageActivity, and check that avatars are fetched and cached on disk. The next round
 * uploads the marks, which the server's counters confirm. Row updates land only after a layout
 * pass, so waitForRow lets a frame pass before each check.
 */
package com.welmeria.retweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralderel.cafedroid.os.Storage;
import com.welmeria.retweet.twitter.ImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The rows of the kept tweets of the sample world, newest first: 0 is 5012 (CafeDev, unmarked),
 * 3 is 5007 (droid_news, two photos). A tall hdpi screen shows every row, and scales the 48 px
 * placeholders to 72 px, so that they differ from the stand-in's 48 px avatars.
 */
@Config(qualifiers = "h1500dp-hdpi")
public class TweetRowTest extends AppTestSupport
{
    /**
     * A tap switches the row from its off icon to its ask icon; the refresh then runs a round that
     * uploads the retweet and turns the icon on.
     */
    @Test
    public void aTapMarksTheTweetAndTheNextRoundRetweetsIt() throws Exception
    {
        final ListView list = listAfterARound();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.retweetedOff).getVisibility());

        // A click needs the row view, its position and the adapter's id, just as a real tap passes
        // them.
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        waitForRow("the ask icon", list, 0, row -> shown(row, R.id.retweetedAsk) && !shown(row, R.id.retweetedOff));

        ((MainActivity) list.getContext()).swipeRefreshListener.onRefresh();
        waitForRow("the on icon", list, 0, row -> shown(row, R.id.retweetedOn) && !shown(row, R.id.retweetedAsk));
        assertTrue(server.isRetweeted(5012));
        // Exactly one retweet call shows that the single queued mark was uploaded once.
        assertEquals(1, server.getRetweetCalls());
    }

    @Test
    public void aLongPressMarksTheTweetAndTheNextRoundFavouritesIt() throws Exception
    {
        final ListView list = listAfterARound();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.favoritedOff).getVisibility());

        // A touch down, a hold and a touch up; performLongClick alone would not go through the
        // list's touch handling.
        longPress(list, 0);
        waitForRow("the ask icon", list, 0, row -> shown(row, R.id.favoritedAsk) && !shown(row, R.id.favoritedOff));
        // The long press is not also a tap.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.retweetedOff).getVisibility());

        ((MainActivity) list.getContext()).swipeRefreshListener.onRefresh();
        waitForRow("the on icon", list, 0, row -> shown(row, R.id.favoritedOn) && !shown(row, R.id.favoritedAsk));
        assertTrue(server.isFavorited(5012));
        // No retweet call proves that the long press did not also queue a retweet.
        assertEquals(0, server.getRetweetCalls());
    }

    @Test
    public void photosShowInTheRowAndATapShowsTheBigPicture() throws Exception
    {
        final ListView list = listAfterARound();
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.photo0).getVisibility());
        // Row 3 shows two photos, each decoded 200 px wide, while row 0 has none.
        waitForRow("the two photos", list, 3, row -> width(row, R.id.photo0) == 200 && width(row, R.id.photo1) == 200);
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.photo2).getVisibility());

        row(list, 3).findViewById(R.id.photo0).performClick();
        // The photo click starts its activity from the application context, and the extra text
        // carries the full-size image URL.
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "img/tablet_front.png", intent.getStringExtra(Intent.EXTRA_TEXT));

        final ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        final ImageView big = (ImageView) image.findViewById(R.id.photo);
        // The big picture loads asynchronously, so the test polls until a 200 by 150 bitmap is
        // set.
        waitFor("the big picture", () -> bitmap(big) != null && bitmap(big).getWidth() == 200
                && bitmap(big).getHeight() == 150);
    }

    @Test
    public void avatarsAreLookedUpCachedOnDiskAndDrawnInTheRows() throws Exception
    {
        final ListView list = listAfterARound();
        // The placeholder is 72 px wide on this screen.
        assertEquals(72, ((BitmapDrawable) app.getDrawable(R.drawable.ic_avatar)).getBitmap().getWidth());

        // Both row 0 and child 1 must show 48 px avatars before the cache is checked.
        waitForRow("the avatars", list, 0, row -> width(row, R.id.avatar) == 48 && width(list.getChildAt(1), R.id.avatar) == 48);
        // The cache entry for this avatar holds the avatar's URL as UTF-8 bytes.
        final File cached = new File(Storage.getCacheStorageDir(app), "avatars/avatar/cafedev.0");
        assertEquals(server.getBaseUrl() + "img/cafedev_normal.png",
                new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Signed in, the sample world's trusted tweets downloaded by play, the round over.
     */
    private ListView listAfterARound() throws Exception
    {
        signIn();
        final MainActivity main = startMain();
        ((EditText) main.findViewById(R.id.editTrusted)).setText("droid_news, CafeDev");
        ((EditText) main.findViewById(R.id.editHashtag)).setText("#android");
        main.findViewById(R.id.playerPlay).performClick();
        // The expected round status reports 12 tweets downloaded and 12 saved.
        roundOver(main, "dwn=12, svd=12");
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        frame();
        // After a frame the tall screen lays out 7 rows as children.
        assertEquals(7, list.getChildCount());
        return list;
    }

    private static View row(ListView list, int position)
    {
        // getChildAt counts only visible children, so the first visible position is subtracted;
        // with first visible 0, position 3 is child 3, and an off-screen position gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static boolean shown(View row, int id)
    {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Bitmap bitmap(ImageView view)
    {
        final Drawable drawable = view.getDrawable();
        // A drawable of any other type counts as no bitmap.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static int width(View row, int id)
    {
        final ImageView view = (ImageView) row.findViewById(id);
        // -1 stands for a hidden view or no bitmap yet, and it never matches an expected width.
        return view.getVisibility() == View.VISIBLE && bitmap(view) != null ? bitmap(view).getWidth() : -1;
    }

    /**
     * Lets a frame pass, so the list lays its rows out again after a data change.
     */
    private static void frame()
    {
        // Advancing the looper clock by 20 ms runs due tasks such as the pending layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitForRow(String what, ListView list, int position,
            java.util.function.Predicate<View> condition) throws Exception
    {
        // Each poll lets a frame pass first, so the row being tested reflects the latest data.
        waitFor(what, () ->
        {
            frame();
            return condition.test(row(list, position));
        });
    }

    /**
     * A finger held on the row past the long-press timeout.
     */
    private static void longPress(ListView list, int position)
    {
        final View row = row(list, position);
        // The row's centre in the list's coordinates, where both events land.
        final float x = row.getLeft() + row.getWidth() / 2f;
        final float y = row.getTop() + row.getHeight() / 2f;
        final long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for twice the long-press timeout lets the pending long-press check fire while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        // The up event keeps the same down time, so the list treats it as the end of the same
        // gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the release posted, such as the row update.
        idle();
    }
}
