/*
 * Fetches an activity of a given type by posting that type as a single form field; the reply flows
 * through the base class's callbacks.
 */
package com.prisario.rpc.user;

import com.prisario.rpc.base.BaseCmd;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.http.HttpTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * 获得活动
 * 
 */
public class GetActionCmd extends BaseCmd {

	private String actionType; // 活动类型

	public GetActionCmd(String actionType) {
		super();
		this.actionType = actionType;
	}

	@Override
	public Result go() {
		Map<String, String> params = new HashMap<String, String>();
		// The field is stored as actionType but sent under the key type.
		params.put("type", actionType);
		Result result = new HttpTemplate().postForForm("http://203.0.113.10:28080/app-mc/activity/view.action", params);
		return result;
	}
}
