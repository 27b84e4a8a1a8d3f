/*
 * Sends a GET request to the URL given at construction, with the MAC stored in the drvice_address
 * preferences passed as userDeviceId, and returns whatever Result the exchange yields.
 */
package com.prisario.rpc;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;

public class CheckDerviceCmd extends SimpleBaseCommand {
	/**
	 * Base address that go appends the query string to; the no-argument constructor leaves it
	 * unset.
	 */
	String url;
	public CheckDerviceCmd(String url) {
		this.url=url;
	}
	public CheckDerviceCmd() {
	}

	@Override
	public Result go() {
		SharedPreferences shared=context.getSharedPreferences("drvice_address", Context.MODE_PRIVATE);
		String mac=shared.getString("mac", "");
		String ip=shared.getString("ip","");
		Result result = null;
		try {
			result =new HttpTemplate().exchange(url+"?userDeviceId="+mac);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
