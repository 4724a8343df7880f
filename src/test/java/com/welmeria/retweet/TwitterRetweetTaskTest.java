package com.welmeria.retweet;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.welmeria.retweet.twitter.Tweet;
import com.welmeria.retweet.twitter.TweetDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The download task's rules on a small world: the tweets kept, and the upload errors that still
 * stamp a tweet. Beside AppTestSupport, whose helpers it uses.
 */
public class TwitterRetweetTaskTest extends AppTestSupport
{
    private TweetDAO dao;

    @Before
    public void loadWorld() throws Exception
    {
        server.load(new File("src/test/resources/rules-world.json"));
    }

    /** One round with these settings, the upload included. */
    private void round(String trusted, String hashtags) throws Exception
    {
        trust(trusted, hashtags);
        App.startDownload(true);
        waitFor("the round", () -> roundsEnded.get() == 1);
    }

    private void mark(long id, boolean retweet)
    {
        dao = App.twitterDownloadTask.getTweetDAO();
        dao.insert(new Tweet(id, new Date(), "marked", "web", 0, 0, null, null, null,
                !retweet, null, retweet, null, 0, "Other", "Other", false, 0, false, ""));
    }

    @Test
    public void onlyTrustedAuthorsWithAListedHashtagAreKeptWhateverTheCase() throws Exception
    {
        // No screen has opened the database: the round must.
        round("MixedCase", "#TAG, #two");

        final List<Long> kept = new ArrayList<Long>();
        try (Cursor cursor = App.twitterDownloadTask.getTweetDAO().selectCursor(0, 100))
        {
            while (cursor.moveToNext())
            {
                kept.add(TweetDAO.select(cursor).id);
            }
        }
        assertEquals(List.of(8005L, 8004L, 8001L), kept);
    }

    @Test
    public void aRetweetGoneOrAlreadyDoneIsStampedAsDone() throws Exception
    {
        mark(4242, true);
        mark(9001, true);
        round("nobody", "#none");

        // 144 for the missing tweet, 327 for the one retweeted before: both leave the queue.
        assertEquals(2, server.getRetweetCalls());
        assertTrue(dao.selectRetweeted(5).isEmpty());
    }

    @Test
    public void aFavouriteAlreadyDoneIsStampedAndOneRefusedOtherwiseEndsTheUploadQueued() throws Exception
    {
        mark(8002, false);
        mark(9002, false);
        round("nobody", "#none");

        // 8002 is favourited and stamped; 9002 gets 139 (favourited before) and is stamped too.
        assertTrue(server.isFavorited(8002));
        assertTrue(dao.selectFavorited(5).isEmpty());

        // 144 for the missing tweet: it stays queued, and the round ends with another behind it.
        mark(4242, false);
        mark(8001, false);
        App.startDownload(true);
        waitFor("the second round", () -> roundsEnded.get() == 2);
        final List<Tweet> queued = dao.selectFavorited(5);
        assertEquals(2, queued.size());
        assertEquals(4242L, queued.get(0).id);
    }
}
