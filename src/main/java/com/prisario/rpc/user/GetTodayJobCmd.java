/*
 * Asks for the day's task list of one member; unlike DoTodayJob, the member id comes from the
 * caller rather than the shared user.
 */
package com.prisario.rpc.user;

import android.content.Context;

import com.prisario.rpc.base.BaseCmd;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.http.HttpTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * 获得今日任务
 */
public class GetTodayJobCmd extends BaseCmd {

	private long memberId; // 用户ID

	public GetTodayJobCmd(Context ctx, long memberId) {
		super(ctx);
		this.memberId = memberId;
	}

	@Override
	public Result go() {
		Map<String, String> params = new HashMap<String, String>();
		// The long id is sent as decimal text, e.g. 42 becomes "42".
		params.put("memberId", String.valueOf(memberId));
		Result result = new HttpTemplate().postForForm("http://203.0.113.10:28080/app-mc/score/todayJob.action", params);
		return result;
	}
}
