/*
 * Posts a feedback message with the current user's id; it keeps the base class's empty callbacks,
 * so the reply reaches no handler here.
 */
package com.prisario.rpc.user;

import android.content.Context;

import com.prisario.domain.DataCenter;
import com.prisario.rpc.base.BaseCmd;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.http.HttpTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * 反馈
 */
public class FeedbackCmd extends BaseCmd {

	private long memberId; // 用户ID
	private String memberMessage; // 留言信息

	public FeedbackCmd(Context ctx, String content) {
		super(ctx);
		// The id is taken from the shared user at construction, not when go runs.
		this.memberId = DataCenter.getInstance().getUser().getId();
		this.memberMessage = content;
	}

	@Override
	public Result go() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("memberId", String.valueOf(memberId));
		params.put("memberMessage", memberMessage);
		Result result = new HttpTemplate().postForForm("http://203.0.113.10:28080/app-mc/message/save.action", params);
		return result;
	}
}
