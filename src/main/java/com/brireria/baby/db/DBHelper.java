/*
 * Creates the local SQLite database "baby" with an albums table keyed by localid and a groups
 * table keyed by _id. SQLiteOpenHelper runs onCreate only when the database file does not exist
 * yet. onUpgrade is empty, so raising DB_VERSION would leave existing tables as they are.
 */
package com.brireria.baby.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "baby";
	
	public static final String TABLE_GROUP = "groups";
	
	public static final String TABLE_ALBUM = "albums";
	
	private static final int DB_VERSION = 1;
	
	
	/**
	 * 数据库表
	 */

	private static final String CREATE_TABLE_ALBUM = 
			"CREATE TABLE IF NOT EXISTS albums ("
					+ "agent TEXT, _id TEXT, comment TEXT, created TEXT, description TEXT, files TEXT, good TEXT, groupstr TEXT, groupid TEXT, "
					+ "localid TEXT PRIMARY KEY, music TEXT, my TEXT, name TEXT, status TEXT, title TEXT, updated TEXT, makingstatus INTEGER, position INTEGER);";
	
	
	private static final String CREATE_TABLE_GROUP =
			"CREATE TABLE IF NOT EXISTS groups ("
					+ "avatar TEXT, created TEXT, description TEXT, _id TEXT PRIMARY KEY, my TEXT, status TEXT, theme TEXT, type TEXT, updated TEXT, name TEXT);"
			;
	
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Both statements use IF NOT EXISTS, so running them on a database that already has these
		// tables leaves them untouched.
		db.execSQL(CREATE_TABLE_ALBUM);
		
		db.execSQL(CREATE_TABLE_GROUP);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
