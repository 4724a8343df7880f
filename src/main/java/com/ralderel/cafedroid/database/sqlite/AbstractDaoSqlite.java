/*
 * Base for SQLite data access objects. It holds the database, wraps its transaction calls and
 * binds nullable values into prepared statements.
 */
package com.ralderel.cafedroid.database.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class AbstractDaoSqlite {
	protected final SQLiteDatabase db;
	
	public AbstractDaoSqlite(SQLiteDatabase db) {
		this.db = db;
	}
	
	@Override 
	protected void finalize() throws Throwable {
		super.finalize(); 
	}
	
	
	public void begin() {
		db.beginTransaction();
	}
	
	/**
	 * Marking the transaction successful before ending it is what makes its changes stick; begin
	 * must have been called first.
	 */
	public void commit() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Ending the transaction without marking it successful rolls back everything since begin.
	 */
	public void rollback() {
		db.endTransaction();
	}

	protected void bindString(SQLiteStatement stm, int position, String string) {
		bindString(stm, position, string, null);
	}

	/**
	 * Falls back to defString when string is null and binds SQL NULL only when both are null; e.g.
	 * (null, "n/a") binds n/a.
	 */
	protected void bindString(SQLiteStatement stm, int position, String string, String defString) {
		if (string != null) {
			stm.bindString(position, string);
		}
		else if (defString != null) {
			stm.bindString(position, defString);
		}
		else {
			stm.bindNull(position);
		}
	}

	/**
	 * A null Long binds SQL NULL instead of being unboxed.
	 */
	protected void bindLong(SQLiteStatement stm, int position, Long value) {
		if (value != null) {
			stm.bindLong(position, value);
		}
		else {
			stm.bindNull(position);
		}
	}

}
