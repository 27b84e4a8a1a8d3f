/*
 * Member bean; only totalScore has a setter, and the other fields are filled when LoginActivity
 * builds it from JSON through JsonUtil.
 */
package com.prisario.bean;

/**
 * 会员
 */
public class User {
	private long id; // 会员ID
	private String email; // 邮箱
	private String portrait; // 头像
	private int totalScore; // 总积分

	public long getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getPortrait() {
		return portrait;
	}

	public int getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}
}
