/*
 * Tests TweetDAO against a fresh database that TwitterDbHelper opens before each test. It checks
 * that a tweet reads back with its null and epoch values intact. It also checks that the retweet
 * and favourite queues hold marked, unstamped tweets in ascending id order. Finally it checks the
 * order in which deleteOlder removes rows and that the cursor reads newest first, with an id floor
 * and a count limit.
 */
package com.welmeria.retweet.twitter;

import static org.junit.Assert.*;

import android.database.Cursor;


import com.welmeria.retweet.StandInRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInRunner.class)
public class TweetDAOTest
{
    private TweetDAO dao;

    @Before
    public void openDatabase()
    {
        dao = new TweetDAO(new TwitterDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
    }

    private void insert(long id, boolean favorited, Date favoritedAt, boolean retweeted, Date retweetedAt)
    {
        // The creation time is 1700000000000 plus the id, so id 1 reads back as 1700000000001 and
        // time order follows id order.
        dao.insert(new Tweet(id, new Date(1700000000000L + id), "text " + id, "web", 0, 0, null, null, null,
                favorited, favoritedAt, retweeted, retweetedAt, 3, "Name", "name", false, 5, false, null));
    }

    private static List<Long> ids(List<Tweet> tweets)
    {
        final List<Long> ids = new ArrayList<Long>();
        tweets.forEach(t -> ids.add(t.id));
        return ids;
    }

    /** The rows with id at least sinceId, as the list reads them. */
    private List<Long> listed(long sinceId, int count)
    {
        final List<Tweet> tweets = new ArrayList<Tweet>();
        try (Cursor cursor = dao.selectCursor(sinceId, count))
        {
            while (cursor.moveToNext())
            {
                tweets.add(TweetDAO.select(cursor));
            }
        }
        return ids(tweets);
    }

    @Test
    public void aTweetComesBackWithItsNullsAndItsEpochDate()
    {
        insert(1, true, new Date(0), false, null);
        try (Cursor cursor = dao.selectCursor(1, 1))
        {
            assertTrue(cursor.moveToNext());
            // CursorAdapter requires a column named _id, so the list cursor must expose one.
            assertTrue(cursor.getColumnIndex("_id") >= 0);
            final Tweet back = TweetDAO.select(cursor);
            assertEquals(1700000000001L, back.createdAt.getTime());
            assertEquals("text 1", back.msg);
            // A Date(0) favourite stamp must come back as the epoch rather than as null.
            assertEquals(new Date(0), back.favoritedAt);
            assertNull(back.retweetedAt);
            assertNull(back.inReplyToScreenName);
            assertNull(back.photos);
            assertTrue(back.favorited && !back.retweeted);
            assertEquals(3, back.favoriteCount);
            assertEquals(5, back.retweetCount);
        }
    }

    @Test
    public void theQueuesHoldMarkedUnstampedTweetsLowestIdFirst()
    {
        insert(30, false, null, true, null);
        insert(10, true, null, true, null);
        insert(20, false, null, true, new Date());
        insert(40, true, new Date(), false, null);
        insert(50, false, null, false, null);
        // Ids 10 and 30 are retweet-marked with no stamp; 20 is stamped, so it is left out.
        assertEquals(List.of(10L, 30L), ids(dao.selectRetweeted(5)));
        assertEquals(List.of(10L), ids(dao.selectRetweeted(1)));
        // 40's favourite is stamped, so only 10 is queued for favouriting.
        assertEquals(List.of(10L), ids(dao.selectFavorited(5)));

        final Tweet first = dao.selectRetweeted(1).get(0);
        first.retweetedAt = new Date();
        // Stamping the retweet through updateRtFv removes 10 from the retweet queue, but its
        // favourite stays queued because that stamp is still null.
        dao.updateRtFv(first);
        assertEquals(List.of(30L), ids(dao.selectRetweeted(5)));
        assertEquals(List.of(10L), ids(dao.selectFavorited(5)));
    }

    @Test
    public void deleteOlderTakesUnstampedThenOldestStampedAndTheCursorReadsNewestFirst()
    {
        insert(1, false, null, false, null);
        insert(2, false, null, true, new Date(2000));
        insert(3, false, null, true, new Date(1000));
        insert(4, false, null, true, null);
        insert(5, false, null, true, new Date(3000));
        assertEquals(List.of(5L, 4L, 3L, 2L, 1L), listed(0, 100));
        // A sinceId of 4 keeps ids 4 and up, and a count of 3 keeps the three newest.
        assertEquals(List.of(5L, 4L), listed(4, 100));
        assertEquals(List.of(5L, 4L, 3L), listed(0, 3));

        dao.begin();
        // With 3, three of the five rows go: first the unmarked 1 and the unstamped 4, then 3,
        // whose stamp of 1000 is the oldest; 2 and 5 remain.
        dao.deleteOlder(3);
        dao.commit();
        assertEquals(List.of(5L, 2L), listed(0, 100));
        assertEquals(2, dao.selectCount());
    }
}
