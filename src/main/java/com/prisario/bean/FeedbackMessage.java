/*
 * Bean pairing one member question with its reply; both are plain strings that stay null until
 * set.
 */
package com.prisario.bean;

/**
 * 反馈消息：会员的问题和回复
 */
public class FeedbackMessage {
	private String memberMessage; // 问题
	private String replyMessage; // 回复

	public String getMemberMessage() {
		return memberMessage;
	}

	public void setMemberMessage(String memberMessage) {
		this.memberMessage = memberMessage;
	}

	public String getReplyMessage() {
		return replyMessage;
	}

	public void setReplyMessage(String replyMessage) {
		this.replyMessage = replyMessage;
	}
}
