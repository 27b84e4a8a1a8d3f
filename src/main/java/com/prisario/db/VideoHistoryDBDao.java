/*
 * Stores and reads playback progress for videos, one row per key, in the SQLite table
 * "video_play_history". A single shared instance holds one open database handle, opened lazily by
 * whichever of query, insert, update or delete runs first. Each of those methods returns early on
 * a null entry, and each prints and swallows any exception. If the open fails, the handle stays
 * null and the next operation fails inside its try block. clear and releaseResource close the
 * handle, and a later call reopens it.
 */
package com.prisario.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrania.core.Resource;
import com.galrania.core.ResourceManager;

public class VideoHistoryDBDao implements Resource {
	private static VideoHistoryDBDao instance;
	private SQLiteDatabase mDataBase = null;

	private VideoHistoryDBDao() {

	}

	/**
	 * Lazily creates the single instance under a class lock and registers it with ResourceManager
	 * exactly once, when it is created.
	 */
	public static VideoHistoryDBDao getInstance() {
		if (VideoHistoryDBDao.instance == null) {
			synchronized (VideoHistoryDBDao.class) {
				if (VideoHistoryDBDao.instance == null) {
					VideoHistoryDBDao.instance = new VideoHistoryDBDao();
					ResourceManager.getInstance().addResource(
							VideoHistoryDBDao.instance);
				}
			}
		}
		return VideoHistoryDBDao.instance;
	}

	/**
	 * Opens the database file named like the table, at version 1, through the helper, whose
	 * onCreate builds the table on first open. On failure the error is printed and mDataBase keeps
	 * its previous value.
	 */
	public void getDB(Context ctx) {
		try {
			VideoHistoryDBHelper db = new VideoHistoryDBHelper(ctx,
					"video_play_history", null, 1);
			this.mDataBase = db.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the passed entry in place from the first row matching its key and returns that same
	 * object. If no row matches, the entry comes back unchanged. If any exception occurs,
	 * including a failed open, the result is null.
	 */
	public VideoHistoryEntry query(Context ctx, VideoHistoryEntry bean) {
		if (bean == null) {
			return null;
		}

		if (mDataBase == null) {
			getDB(ctx);
		}
		try {
			Cursor mCursor = mDataBase.query("video_play_history", new String[] { "play_time", "total_time", "latest_time" }, "key = ?", new String[] { bean.getKey() }, null, null, null);
			// The key column has no unique constraint, so several rows can match; only the first
			// is read.
			if ((mCursor != null) && (mCursor.getCount() > 0) && (mCursor.moveToFirst())) {
				bean.setPlayTime(mCursor.getLong(mCursor.getColumnIndex("play_time")));
				bean.setTotalTime(mCursor.getInt(mCursor.getColumnIndex("total_time")));
				bean.setLatestTime(mCursor.getInt(mCursor.getColumnIndex("latest_time")));
			}
			mCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			bean = null;
		}
		return bean;
	}

	public void insert(Context ctx, VideoHistoryEntry bean) {
		if (bean == null) {
			return;
		}
		if (this.mDataBase == null) {
			getDB(ctx);
		}
		try {
			this.mDataBase.insert("video_play_history", null, bean.convert2ContentValues());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update by key, and if no row was changed, insert a new row instead. Several rows with the key
	 * are replaced by this one.
	 */
	public void update(Context ctx, VideoHistoryEntry bean) {
		if (bean == null) {
			return;
		}

		if (this.mDataBase == null) {
			getDB(ctx);
		}
		try {
			// update returns how many rows matched the key. For example, 0 sends the entry to
			// insert, 1 is done, and 2 means duplicates, which are all deleted and replaced by one
			// fresh row.
			int updateCount = this.mDataBase.update("video_play_history", bean.convert2ContentValues(), "key = ?", new String[] { bean.getKey() });
			if (updateCount <= 0) {
				insert(ctx, bean);
			} else if (updateCount > 1) {
				delete(ctx, bean);
				insert(ctx, bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the number of rows removed for the entry's key, or 0 for a null entry or any
	 * exception.
	 */
	public int delete(Context ctx, VideoHistoryEntry bean) {
		int deleteCount = 0;
		if (bean == null) {
			return 0;
		}
		if (this.mDataBase == null) {
			getDB(ctx);
		}
		try {
			deleteCount = this.mDataBase.delete("video_play_history", "key = ?", new String[] { bean.getKey() });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleteCount;
	}

	// Both close the handle and drop it, so the next operation opens the database again.
	@Override
	public void clear() {
		if (this.mDataBase != null)
			this.mDataBase.close();
		this.mDataBase = null;
	}

	@Override
	public void releaseResource() {
		clear();
	}
}
