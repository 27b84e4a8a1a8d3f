/*
 * Reports a finished task for the current user and, when the server answers with a total score,
 * stores it on the shared user.
 */
package com.prisario.rpc.user;

import com.prisario.domain.DataCenter;
import com.prisario.rpc.base.BaseCmd;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.http.HttpTemplate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 做任务，上报服务器
 * 
 */
public class DoTodayJob extends BaseCmd {

	private long memberId; // 用户ID
	private String type; // 类型

	public DoTodayJob(String type) {
		super();
		// The user id is read once here, so the request keeps the id of whoever was signed in when
		// the command was built.
		this.memberId = DataCenter.getInstance().getUser().getId();
		this.type = type;
	}

	@Override
	public Result go() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("memberId", String.valueOf(memberId));
		params.put("type", type);
		Result result = new HttpTemplate().postForForm("http://203.0.113.10:28080/app-mc/score/save.action", params);
		return result;
	}

	@Override
	public void success(Result result) {
		try {
			JSONObject jo = new JSONObject(result.object.toString());
			int score = jo.getInt("totalScore");
			// A negative totalScore leaves the stored score as it was, e.g. 120 is saved but -1 is
			// ignored; a body that fails to parse is only printed.
			if (score >= 0) {
				DataCenter.getInstance().getUser().setTotalScore(score);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void failure(String message) {
	}
}
