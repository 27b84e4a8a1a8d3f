/*
 * Bean for one daily task of a member. email and score are write-only here, while type, memberId,
 * scoreRuleId and done can be read back. done stays false until set.
 */
package com.prisario.bean;

/**
 * 今日任务
 */
public class TodayJob {
	private String email; // 会员邮箱
	private long memberId; // 会员ID
	private String type; // 任务类型
	private int score; // 积分
	private long scoreRuleId; // 积分规则ID
	private boolean done; // 是否已完成

	public void setEmail(String email) {
		this.email = email;
	}

	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public long getScoreRuleId() {
		return scoreRuleId;
	}

	public void setScoreRuleId(long scoreRuleId) {
		this.scoreRuleId = scoreRuleId;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
