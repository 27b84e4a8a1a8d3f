/*
 * Holds one row of video playback history and converts it to and from ContentValues. The four
 * column-name constants must match the table's columns, because the DAO passes these ContentValues
 * straight to SQLiteDatabase insert and update. The instance and static convert2ContentValues
 * produce the same four entries; the static form returns null for a null entry.
 */
package com.prisario.db;

import android.content.ContentValues;

public class VideoHistoryEntry {
	private static final String DB_KEY = "key";
	private static final String DB_PLAY_TIME = "play_time";
	private static final String DB_TOTAL_TIME = "total_time";
	private static final String DB_LATEST_TIME = "latest_time";
	private String key;
	/**
	 * Written as a long, but the DAO's query reads play_time with getLong while it reads the other
	 * two with getInt.
	 */
	private long playTime;
	private int totalTime;
	private int latestTime;

	public VideoHistoryEntry() {
	}

	public VideoHistoryEntry(String key) {
		this.key = key;
	}

	public VideoHistoryEntry(String key, long playTime, int totalTime,
			int latestTime) {
		this.key = key;
		this.playTime = playTime;
		this.totalTime = totalTime;
		this.latestTime = latestTime;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getPlayTime() {
		return this.playTime;
	}

	public void setPlayTime(long playTime) {
		this.playTime = playTime;
	}

	public int getTotalTime() {
		return this.totalTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	public int getLatestTime() {
		return this.latestTime;
	}

	public void setLatestTime(int latestTime) {
		this.latestTime = latestTime;
	}

	public ContentValues convert2ContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(DB_KEY, this.key);
		cv.put(DB_PLAY_TIME, this.playTime);
		cv.put(DB_TOTAL_TIME, this.totalTime);
		cv.put(DB_LATEST_TIME, this.latestTime);

		return cv;
	}

	public static ContentValues convert2ContentValues(VideoHistoryEntry bean) {
		if (bean == null) {
			return null;
		}

		ContentValues cv = new ContentValues();
		cv.put(DB_KEY, bean.getKey());
		cv.put(DB_PLAY_TIME, bean.getPlayTime());
		cv.put(DB_TOTAL_TIME, bean.getTotalTime());
		cv.put(DB_LATEST_TIME, bean.getLatestTime());

		return cv;
	}

	/**
	 * Needs all four keys present with convertible values. A missing one makes getAsLong or
	 * getAsInteger return null, and unboxing that into the primitive setters throws
	 * NullPointerException. A null cv returns null.
	 */
	public static VideoHistoryEntry buildFromContentValues(ContentValues cv) {
		if (cv == null) {
			return null;
		}

		VideoHistoryEntry bean = new VideoHistoryEntry();
		bean.setKey(cv.getAsString(DB_KEY));
		bean.setPlayTime(cv.getAsLong(DB_PLAY_TIME));
		bean.setTotalTime(cv.getAsInteger(DB_TOTAL_TIME));
		bean.setLatestTime(cv.getAsInteger(DB_LATEST_TIME));

		return bean;
	}
}
