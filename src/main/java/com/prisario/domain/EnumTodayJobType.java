/*
 * Defines the daily tasks, each with a score rule id, type string, description and point score,
 * and turns them into TodayJob objects for the current user. Lookups by id or type fall back to
 * UNKOWN, and getUnDoneJob lists every real task as not done. The setters change the shared enum
 * constants themselves, so a change is seen everywhere in the process.
 */
package com.prisario.domain;

import com.prisario.bean.TodayJob;

import java.util.ArrayList;
import java.util.List;

public enum EnumTodayJobType {
	LOGIN(1L, "login", "登录", 15), 
	VIEW_NEWS(5L, "viewNews", "浏览艾特新闻", 15), 
	VIEW_VIDEO(6L, "viewVideo", "观看艾特视频", 15), 
	SHARE(7L, "share", "分享", 100), 
	UNKOWN(-1L, "unkown", "没有更多描述", 0);

	private long scoreRuleId;
	private String type;
	private String description;
	private int score;

	private EnumTodayJobType(long scoreRuleId, String type, String description, int score) {
		this.scoreRuleId = scoreRuleId;
		this.type = type;
		this.description = description;
		this.score = score;
	}

	public long getScoreRuleId() {
		return this.scoreRuleId;
	}

	public void setScoreRuleId(long scoreRuleId) {
		this.scoreRuleId = scoreRuleId;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getScore() {
		return this.score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * An overload, not Object.equals. It matches when either the rule id or the type string
	 * (ignoring case) is equal. A null argument throws inside the try and yields false.
	 */
	public boolean equals(EnumTodayJobType todayJobType) {
		try {
			return (this.scoreRuleId == todayJobType.getScoreRuleId()) || (todayJobType.getType().equalsIgnoreCase(this.type));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads email and id from DataCenter's current user. If there is no user, the exception is
	 * printed and the returned TodayJob has none of its fields set by this method.
	 */
	public TodayJob convertToTodayJob() {
		TodayJob tb = null;
		try {
			tb = new TodayJob();
			tb.setEmail(DataCenter.getInstance().getUser().getEmail());
			tb.setMemberId(DataCenter.getInstance().getUser().getId());
			tb.setType(this.type);
			tb.setScore(this.score);
			tb.setScoreRuleId(this.scoreRuleId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tb;
	}

	/**
	 * Unknown ids, such as 2, give UNKOWN, as does -1, which is UNKOWN's own id.
	 */
	public static EnumTodayJobType getById(long id) {
		try {
			for (EnumTodayJobType item : values()) {
				if (item.getScoreRuleId() == id)
					return item;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return UNKOWN;
	}

	public static EnumTodayJobType getByType(String type) {
		try {
			for (EnumTodayJobType item : values()) {
				if (item.getType().equalsIgnoreCase(type))
					return item;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return UNKOWN;
	}

	/**
	 * Produces four jobs (LOGIN, VIEW_NEWS, VIEW_VIDEO, SHARE), each marked not done, and skips
	 * UNKOWN. Each job carries the user fields only when a user is set.
	 */
	public static List<TodayJob> getUnDoneJob() {
		List<TodayJob> unDoneList = new ArrayList<>();
		try {
			for (EnumTodayJobType item : values()) {
				if ((item != null) && (item != UNKOWN)) {
					TodayJob todayJob = item.convertToTodayJob();
					todayJob.setDone(false);
					unDoneList.add(todayJob);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unDoneList;
	}
}
