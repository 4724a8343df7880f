/*
 * Checks how the adapter's next finds a row position from the cursor's current position, for a
 * given combination of marks and a step direction. Five tweets, ids 5 down to 1, are inserted with
 * their retweet and favourite marks. The adapter is then taken from the download task. The last
 * check shows that a mark held only in memory already counts.
 */
package com.welmeria.retweet.twitter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welmeria.retweet.App;
import com.welmeria.retweet.AppTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

public class CursorTweetAdapterTest extends AppTestSupport
{
    @Test
    public void nextLooksFromTheCursorTheWayAsked()
    {
        final TweetDAO dao = App.twitterDownloadTask.getTweetDAO();
        // Rows come newest first: 0 retweeted, 1 unmarked, 2 favourited, 3 unmarked, 4 retweeted.
        final boolean[][] marks = {{true, false}, {false, false}, {false, true}, {false, false}, {true, false}};
        for (int row = 0; row < marks.length; row++)
        {
            final Date now = new Date();
            // The id 5 - row makes row 0 id 5, so the newest-first cursor puts the rows in array
            // order; a date is set only when its mark is true.
            dao.insert(new Tweet(5 - row, now, "t #a", "web", 0, 0, null, null, null,
                    marks[row][1], marks[row][1] ? now : null, marks[row][0], marks[row][0] ? now : null,
                    0, "A", "a", false, 0, false, ""));
        }
        final CursorTweetAdapter adapter = App.twitterDownloadTask.getCursorAdapter(
                Robolectric.buildActivity(Activity.class).setup().get(), null);

        adapter.getCursor().moveToPosition(4);
        // Stepping back from position 4 is expected to reach 3, the unmarked row just above.
        assertEquals(3, adapter.next(-1, 0, -1));
        adapter.getCursor().moveToPosition(0);
        assertEquals(1, adapter.next(-1, 0, 1));
        adapter.getCursor().moveToPosition(0);
        // Another set of arguments from position 0 is expected to reach 2, the favourited row.
        assertEquals(2, adapter.next(0, 1, 1));

        // A mark held in memory counts before the row is read again.
        adapter.getCursor().moveToPosition(1);
        final Tweet marked = adapter.getTweet(TweetDAO.select(adapter.getCursor()));
        marked.favorited = true;
        adapter.putTweet(marked);
        adapter.getCursor().moveToPosition(0);
        // Row 1 is favourited only in memory, yet the search from 0 is expected to pass it and
        // answer 3.
        assertEquals(3, adapter.next(-1, -1, 1));
    }
}
