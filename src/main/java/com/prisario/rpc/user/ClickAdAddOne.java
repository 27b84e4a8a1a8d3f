/*
 * Reports one click on an ad by posting its id as a form field; the empty success and failure
 * hooks discard the reply either way.
 */
package com.prisario.rpc.user;

import com.prisario.rpc.base.BaseCmd;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.http.HttpTemplate;

import java.util.HashMap;
import java.util.Map;

public class ClickAdAddOne extends BaseCmd {

	private String adId; // 广告id

	public ClickAdAddOne(String adId) {
		super();
		this.adId = adId;
	}

	@Override
	public Result go() {
		Map<String, String> params = new HashMap<String, String>();
		// The ad id is sent as given, under the form key adId.
		params.put("adId", adId);
		Result result = new HttpTemplate().postForForm("http://203.0.113.10:28080/app-mc/ad/addOne.action", params);
		return result;
	}

	@Override
	public void success(Result result) {
	}

	@Override
	public void failure(String message) {
	}

}
