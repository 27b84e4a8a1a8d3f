/*
 * Joins a member to an activity with a requested gift amount, sending all three numbers as form
 * fields in one post.
 */
package com.prisario.rpc.user;

import com.prisario.rpc.base.BaseCmd;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.http.HttpTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * 参与活动
 */
public class JoinActionCmd extends BaseCmd {

	private long memberId; // 会员id,
	private long activityId; // 活动id,
	private int giftAmount; // 礼品数量,

	public JoinActionCmd(long memberId, long activityId, int giftAmount) {
		super();
		this.memberId = memberId;
		this.activityId = activityId;
		this.giftAmount = giftAmount;
	}

	@Override
	public Result go() {
		Map<String, String> params = new HashMap<String, String>();
		// Each number becomes decimal text through String.valueOf, e.g. memberId 7, activityId 12
		// and giftAmount 3 become "7", "12" and "3".
		params.put("memberId", String.valueOf(memberId));
		params.put("activityId", String.valueOf(activityId));
		params.put("giftAmount", String.valueOf(giftAmount));
		Result result = new HttpTemplate().postForForm("http://203.0.113.10:28080/app-mc/ag/addActivityGift.action", params);
		return result;
	}
}
