/*
 * Creates the single table that holds per-key video playback progress when the database file is
 * first opened. SQLiteOpenHelper calls onCreate once for a new file and onUpgrade when the
 * requested version is higher than the stored one.
 */
package com.prisario.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoHistoryDBHelper extends SQLiteOpenHelper {
	/**
	 * Neither key nor any other column is a primary key or unique, so duplicate keys are possible.
	 * The DAO's update collapses them.
	 */
	private final String DB_VIDEO_PLAY_HISTORY_SQL = "CREATE TABLE [video_play_history]([key] CHAR(32) NOT NULL,[play_time] TIME DEFAULT NULL,[total_time] INT DEFAULT 0,[latest_time] INT DEFAULT 0)";

	public VideoHistoryDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public VideoHistoryDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_VIDEO_PLAY_HISTORY_SQL);
	}

	/**
	 * Empty, so a version bump would leave the existing table and rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
