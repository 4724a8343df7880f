/*
 * Holds the data of one tweet as shown in the list. Most fields are final; only the favorite and
 * retweet marks and their date stamps can change after construction, and they are volatile so that
 * other threads see a change. One constructor takes every field directly. The other copies from a
 * twitter4j Status and joins the tweet's photo URLs into one newline-separated string, the form
 * CursorTweetAdapter splits into its photo slots.
 */
package com.welmeria.retweet.twitter;

import com.ralderel.cafecore.util.Strings;

import java.util.Date;
import java.util.HashSet;

import twitter4j.MediaEntity;
import twitter4j.Status;

public class Tweet
{
    public final long id;
    public final Date createdAt;
    public final String msg;
    public final String source;
    public final long inReplyToStatusId;
    public final long inReplyToUserId;
    public final String inReplyToScreenName;
    public final String geoLocation;
    public final String place;

    /**
     * A mark that is set but has a null date counts as not yet stamped and is shown with the ask
     * icon.
     */
    public volatile boolean favorited;
    public volatile Date favoritedAt;
    public volatile boolean retweeted;
    public volatile Date retweetedAt;

    public final int favoriteCount;
    public final String userName;
    public final String userScreenName;
    public final boolean retweet;
    public final int retweetCount;
    public final boolean retweetedByMe;

    /**
     * Photo URLs separated by newlines.
     */
    public final String photos;

    /**
     * Copies each argument as given, with no checks.
     */
    public Tweet(long id, Date createdAt, String msg, String source, long inReplyToStatusId,
            long inReplyToUserId, String inReplyToScreenName, String geoLocation, String place,
            boolean favorited, Date favoritedAt, boolean retweeted, Date retweetedAt,
            int favoriteCount, String userName, String userScreenName, boolean retweet,
            int retweetCount, boolean retweetedByMe, String photos)
    {
        this.id = id;
        this.createdAt = createdAt;
        this.msg = msg;
        this.source = source;
        this.inReplyToStatusId = inReplyToStatusId;
        this.inReplyToUserId = inReplyToUserId;
        this.inReplyToScreenName = inReplyToScreenName;
        this.geoLocation = geoLocation;
        this.place = place;

        this.favorited = favorited;
        this.favoritedAt = favoritedAt;
        this.retweeted = retweeted;
        this.retweetedAt = retweetedAt;

        this.favoriteCount = favoriteCount;
        this.userName = userName;
        this.userScreenName = userScreenName;
        this.retweet = retweet;
        this.retweetCount = retweetCount;
        this.retweetedByMe = retweetedByMe;

        this.photos = photos;
    }

    /**
     * Reads the marks, counts and author from the Status once; later changes on the server do not
     * reach this object.
     */
    public Tweet(Status status)
    {
        this.id = status.getId();
        this.createdAt = status.getCreatedAt();
        this.msg = status.getText();
        this.source = status.getSource();
        this.inReplyToStatusId = status.getInReplyToStatusId();
        this.inReplyToUserId = status.getInReplyToUserId();
        this.inReplyToScreenName = status.getInReplyToScreenName();
        this.geoLocation = Strings.safeToString(status.getGeoLocation());
        this.place = Strings.safeToString(status.getPlace());

        this.favorited = status.isFavorited();
        // Marks that the server reports are stamped with the construction time, so they show the
        // on icon rather than ask.
        this.favoritedAt = favorited?new Date():null;
        this.retweeted = status.isRetweeted();
        this.retweetedAt = retweeted?new Date():null;

        this.favoriteCount = status.getFavoriteCount();
        this.userName = status.getUser().getName();
        this.userScreenName = status.getUser().getScreenName();
        this.retweet = status.isRetweet();
        this.retweetCount = status.getRetweetCount();
        this.retweetedByMe = status.isRetweetedByMe();

        // Collects photo URLs from the plain media entities, then the extended ones. It skips
        // other media types and any URL already seen, and keeps first-seen order; e.g. plain [A]
        // and extended [A, B] give "A\nB".
        HashSet<String> mediaUrls = new HashSet<String>();
        StringBuilder media = new StringBuilder();
        boolean first = true;

        for(MediaEntity mediaEntity : status.getMediaEntities())
        {
            if("photo".equals(mediaEntity.getType()))
            {
                String url = mediaEntity.getMediaURL();
                if(!mediaUrls.contains(url))
                {
                    // The separator goes only between URLs, so the string never starts or ends
                    // with a newline.
                    if(!first) media.append("\n");
                    mediaUrls.add(url);
                    media.append(url);
                    first = false;
                }
            }
        }

        for(MediaEntity mediaEntity : status.getExtendedMediaEntities())
        {
            if("photo".equals(mediaEntity.getType()))
            {
                String url = mediaEntity.getMediaURL();
                if(!mediaUrls.contains(url))
                {
                    if(!first) media.append("\n");
                    mediaUrls.add(url);
                    media.append(url);
                    first = false;
                }
            }
        }

        // An empty string, not null, when no photo was found.
        this.photos = media.toString();

    }


    /**
     * Leaves out favoritedAt and retweetedAt.
     */
    @Override
    public String toString()
    {
        return "Tweet{" +
                "id=" + id +
                ", createdAt=" + createdAt +
                ", msg='" + msg + '\'' +
                ", source='" + source + '\'' +
                ", inReplyToStatusId=" + inReplyToStatusId +
                ", inReplyToUserId=" + inReplyToUserId +
                ", inReplyToScreenName='" + inReplyToScreenName + '\'' +
                ", geoLocation='" + geoLocation + '\'' +
                ", place='" + place + '\'' +
                ", favorited=" + favorited +
                ", retweeted=" + retweeted +
                ", favoriteCount=" + favoriteCount +
                ", userName='" + userName + '\'' +
                ", userScreenName='" + userScreenName + '\'' +
                ", retweet=" + retweet +
                ", retweetCount=" + retweetCount +
                ", retweetedByMe=" + retweetedByMe +
                ", photos=" + photos +
                '}';
    }
}
