/*
 * Creates and versions the SQLite file data.db, which holds the Tweet table and two indexes. Each
 * index leads with a flag, then its timestamp, then id, matching the queries for rows flagged
 * without a timestamp. Version 3 is current, and upgrading from version 1 or 2 discards every
 * stored row and rebuilds the schema.
 */
package com.welmeria.retweet.twitter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TwitterDbHelper extends SQLiteOpenHelper
{
  TwitterDbHelper(Context context)
  {
    super(context, "data.db" , null, 3);
  }
  
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL("create table if not exists Tweet(" 
      + "  id int primary key,"  
      + "  createdAt int not null,"
      + "  msg text not null,"
      + "  source text not null,"
      + "  inReplyToStatusId int,"
      + "  inReplyToUserId int,"
      + "  inReplyToScreenName text,"
      + "  geoLocation text,"
      + "  place text,"
      + "  favorited int not null,"
      + "  retweeted int not null,"
      + "  favoriteCount int not null,"
      + "  userName text not null,"
      + "  userScreenName text not null,"
      + "  retweet int not null,"
      + "  retweetCount int not null,"
      + "  retweetedByMe int not null,"
      + "  favoritedAt timestamp," 
      + "  retweetedAt timestamp,"  
      + "  photos text"
      + ")");
    
    db.execSQL("create index TweetFavoritedFavoritedAt on Tweet(favorited,favoritedAt,id)");
    db.execSQL("create index TweetRetweetedRetweetedAt on Tweet(retweeted,retweetedAt,id)");
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    if (oldVersion == 1 || oldVersion==2)
    {
      // Dropping the table drops its indexes too, so onCreate can create them again without a name
      // clash. Any other old version is left unchanged.
      db.execSQL("drop table Tweet");
      onCreate(db);
    }
  }
}
