/*
 * Submits delivery details for an activity gift: the gift id plus the recipient's name, phone and
 * address, sent as one form post.
 */
package com.prisario.rpc.user;

import com.prisario.rpc.base.BaseCmd;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.http.HttpTemplate;

import java.util.HashMap;
import java.util.Map;

public class GiftDistributeCmd extends BaseCmd {

	private long activityGiftId; // 活动礼品id,
	private String realName; // 真实姓名,
	private String telephone; // 电话,
	private String address; // 地址

	public GiftDistributeCmd(long activityGiftId, String realName, String telephone, String address) {
		super();
		this.activityGiftId = activityGiftId;
		this.realName = realName;
		this.telephone = telephone;
		this.address = address;
	}

	@Override
	public Result go() {
		Map<String, String> params = new HashMap<String, String>();
		// Only the id needs converting; the three strings go into the map unchanged, so null
		// values are passed on as null entries.
		params.put("activityGiftId", String.valueOf(activityGiftId));
		params.put("realName", realName);
		params.put("telephone", telephone);
		params.put("address", address);
		Result result = new HttpTemplate().postForForm("http://203.0.113.10:28080/app-mc/ag/giftSent.action", params);
		return result;
	}
}
