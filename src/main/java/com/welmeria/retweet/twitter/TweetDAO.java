/*
 * Stores tweets in the SQLite table Tweet through four statements that are compiled once in the
 * constructor and reused by every call, and each call rebinds all parameters before it executes.
 * insert writes whole rows, updateRtFv later changes only the favorite and retweet flags and
 * times, and deleteOlder trims the table. Reads return the FIELDS columns in a fixed order that
 * select(Cursor) maps back by position, so the column list, the insert binding order and the
 * reader must stay in step.
 */
package com.welmeria.retweet.twitter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralderel.cafedroid.database.sqlite.AbstractDaoSqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TweetDAO extends AbstractDaoSqlite
{

 /**
  * The order must match the positions select(Cursor) reads. The trailing alias repeats id as _id,
  * which selectCursor sorts by, and because it comes last it shifts no other index.
  */
 private static final String[] FIELDS = {
    "id",
    "createdAt",
    "msg",
    "source",
    "inReplyToStatusId",
    "inReplyToUserId",
    "inReplyToScreenName",
    "geoLocation",
    "place",
    "favorited",
    "favoritedAt",
    "retweeted",
    "retweetedAt",
    "favoriteCount",
    "userName",
    "userScreenName",
    "retweet",
    "retweetCount",
    "retweetedByMe",
    "photos",

    "id _id",
  };
  
  private final SQLiteStatement stmtInsert;
  private final SQLiteStatement stmtUpdate;
  private final SQLiteStatement stmtDelete;
  private final SQLiteStatement stmtCount;
  
  public TweetDAO(SQLiteDatabase db)
  {
    super(db);
    // Held for the object's life, so a change to the column list needs a matching change to the
    // placeholder count.
    stmtInsert = db.compileStatement(
      "INSERT INTO Tweet("
      + "id,"
      + "createdAt,"
      + "msg,"
      + "source,"
      + "inReplyToStatusId,"
      + "inReplyToUserId,"
      + "inReplyToScreenName,"
      + "geoLocation,"
      + "place,"
      + "favorited,"
      + "favoritedAt,"
      + "retweeted,"
      + "retweetedAt,"
      + "favoriteCount,"
      + "userName,"
      + "userScreenName,"
      + "retweet,"
      + "retweetCount,"
      + "retweetedByMe,"
      + "photos"
      + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    
    stmtUpdate = db.compileStatement(
      "UPDATE Tweet SET "
      + "favorited=?,"
      + "favoritedAt=?,"
      + "retweeted=?,"
      + "retweetedAt=? "
      + "where id = ?");
    
    // Removes up to the bound number of rows with the earliest retweetedAt. SQLite sorts NULLs
    // first in ascending order, so rows never stamped go first.
    stmtDelete = db.compileStatement(
      "DELETE FROM Tweet WHERE id in (select id from Tweet order by retweetedAt asc limit ?)");
    
    stmtCount = db.compileStatement("SELECT count(*) FROM Tweet");
  }
  
  public long insert(Tweet tweet)
  {
    // Parameter indexes start at 1 and follow the INSERT column order. Missing dates are bound
    // through the inherited bindLong as a boxed null.
    int idx = 1;
    stmtInsert.bindLong(idx++, tweet.id);
    stmtInsert.bindLong(idx++, tweet.createdAt.getTime());
    bindString(stmtInsert, idx++, tweet.msg);
    bindString(stmtInsert, idx++, tweet.source);
    stmtInsert.bindLong(idx++, tweet.inReplyToStatusId);
    stmtInsert.bindLong(idx++, tweet.inReplyToUserId);
    bindString(stmtInsert, idx++, tweet.inReplyToScreenName);
    bindString(stmtInsert, idx++, tweet.geoLocation);
    bindString(stmtInsert, idx++, tweet.place);
    stmtInsert.bindLong(idx++, tweet.favorited ? 1 : 0);
    bindLong(stmtInsert, idx++, (tweet.favoritedAt!=null?tweet.favoritedAt.getTime():null));
    stmtInsert.bindLong(idx++, tweet.retweeted ? 1 : 0);
    bindLong(stmtInsert, idx++, (tweet.retweetedAt!=null?tweet.retweetedAt.getTime():null));
    stmtInsert.bindLong(idx++, tweet.favoriteCount);
    bindString(stmtInsert, idx++, tweet.userName);
    bindString(stmtInsert, idx++, tweet.userScreenName);
    stmtInsert.bindLong(idx++, tweet.retweet ? 1 : 0);
    stmtInsert.bindLong(idx++, tweet.retweetCount);
    stmtInsert.bindLong(idx++, tweet.retweetedByMe ? 1 : 0);
    bindString(stmtInsert, idx++, tweet.photos);
    // Returns SQLite's rowid, which is separate from the id column because that column is declared
    // "int primary key" rather than "integer primary key". An id that is already stored breaks the
    // primary key, and the insert fails.
    return stmtInsert.executeInsert();
  }
  
  public long updateRtFv(Tweet tweet)
  {
    int idx = 1;
    stmtUpdate.bindLong(idx++, tweet.favorited ? 1 : 0);
    bindLong(stmtUpdate, idx++, (tweet.favoritedAt!=null?tweet.favoritedAt.getTime():null));
    stmtUpdate.bindLong(idx++, tweet.retweeted ? 1 : 0);
    bindLong(stmtUpdate, idx++, (tweet.retweetedAt!=null?tweet.retweetedAt.getTime():null));
    stmtUpdate.bindLong(idx++, tweet.id);
    // Returns the number of rows changed, which is 0 when no row has this id.
    return stmtUpdate.executeUpdateDelete();
  }
  
  private static List<Tweet> select(Cursor cursor, int limit)
  {
    ArrayList<Tweet> tweets = new ArrayList<>();
    // Stops at the limit or at the end of the cursor, whichever comes first. The cursor is the
    // caller's query, closed here once read.
    try
    {
      // A limit of 0 or less gives an empty list without reading a row.
      for (int cont = 0; cont < limit && cursor.moveToNext(); cont++)
        tweets.add(select(cursor));
    }
    finally
    {
      cursor.close();
    }
    return tweets;
  }
  
  /**
   * Expects the cursor to be positioned on a row whose columns follow FIELDS. Integer flags read
   * as true for any nonzero value.
   */
  public static Tweet select(Cursor cursor)
  {
    int i = 0;
    return new Tweet(
            cursor.getLong(i++), // "id",
            new Date(cursor.getLong(i++)), // "createdAt",
            cursor.getString(i++), // "msg",
            cursor.getString(i++), // "source",
            cursor.getLong(i++), // "inReplyToStatusId",
            cursor.getLong(i++), // "inReplyToUserId",
            cursor.getString(i++), // "inReplyToScreenName",
            cursor.getString(i++), // "geoLocation",
            cursor.getString(i++), // "place",
            cursor.getLong(i++) != 0, // "favorited",
            getDate(cursor, i++), // "favoritedAt",
            cursor.getLong(i++) != 0, // "retweeted",
            getDate(cursor, i++), // "retweetedAt",
            cursor.getInt(i++), // "favoriteCount",
            cursor.getString(i++), // "userName",
            cursor.getString(i++), // "userScreenName",
            cursor.getLong(i++) != 0, // "retweet",
            cursor.getInt(i++), // "retweetCount",
            cursor.getLong(i++) != 0, // "retweetedByMe",
            cursor.getString(i++) // "photos",
    );
  }

  private static Date getDate(Cursor cursor, int i)
  {
    long time = cursor.getLong(i);
    // getLong gives 0 for a NULL column, so isNull tells a missing date from a stored 0: NULL
    // returns null, and 0 returns the epoch.
    if (time == 0 && cursor.isNull(i))
      return null;
    else
      return new Date(time);
  }
  
  public void deleteOlder(int maxSize)
  {
    // maxSize is the number of rows removed, not the number kept: with 200 rows and 50, 150
    // remain. A negative value means no limit to SQLite and removes every row.
    stmtDelete.bindLong(1, maxSize);
    stmtDelete.execute();
  }
  
  public int selectCount()
  {
    return (int)stmtCount.simpleQueryForLong();    
  }
  
  /**
   * Returns rows with id at or above sinceId, highest id first, at most count. The cursor stays
   * open and the caller must close it.
   */
  public Cursor selectCursor(long sinceId, int count)
  {
    String[] selectionArgs = {Long.toString(sinceId)};
    
    return db.query(
      "Tweet",
      FIELDS,
      "id>=?",
      selectionArgs,
      null, null,
      "_id desc",
      Long.toString(count));
  }
  
  public List<Tweet> selectRetweeted(int count)
  {
    // Picks rows flagged retweeted that have no retweetedAt, lowest id first. The query's LIMIT
    // and select's count both cap the list at count, and the TweetRetweetedRetweetedAt index
    // matches this filter and order.
    return select(db.query (
        "Tweet",
        FIELDS,
        "(retweeted=1 and retweetedAt is null)",
        null, null, null,
        "id",
        Long.toString(count)), count);
  }
  
  public List<Tweet> selectFavorited(int count)
  {
    // Does the same as selectRetweeted for favorites, served by the TweetFavoritedFavoritedAt
    // index.
    return select (db.query (
                "Tweet",
                FIELDS,
                "(favorited=1 and favoritedAt is null)",
                null, null, null,
                "id",
                Long.toString(count)), count);
  }
}
